package es.fenvoza.cartoapp;

import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import es.fenvoza.cartoapp.dto.MapPackage;
import es.fenvoza.cartoapp.network.Network;
import es.fenvoza.cartoapp.utils.OruxdownloaderUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Main screen: lists map packages fetched as JSON from the REST service into a RecyclerView.
 */
public class MainActivity extends AppCompatActivity {

    private Handler handler=new Handler();
    private final Runnable refreshing=new Runnable(){
        public void run(){
            try {
                // While the list is being updated, check again in a second;
                // once the answer (or the error) has come, stop the spinner
                if(updatingList){
                    handler.postDelayed(this, 1000);
                }else{
                    refreshLayout.setRefreshing(false);
                }
            }catch(Exception e) {
                // handle the exception
                e.printStackTrace();
            }
        }
    };
    private LinearLayoutManager lManager;
    private RecyclerView recycler;
    private boolean updatingList;
    private Gson gson;
    private SwipeRefreshLayout refreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setToolbar();
        // Establecemos el estado de actualizando la información a falso
        updatingList=false;
        /*
        * Establecemos la configuración entorno al reciclado de vistas
        * */
        recycler= (RecyclerView)findViewById(R.id.reciclador);
        recycler.setHasFixedSize(true);
        /*
        * Establecemos el contexto de nuestros elementos
        * */
        lManager=new LinearLayoutManager(this);
        recycler.setLayoutManager(lManager);

        /*
        * Cargamos los datos de nuestro listado
        * */
        setAdapter(new ArrayList<MapPackage>(),false);

        // Deslizar hacia abajo actualiza la lista como la acción 'action_update'
        refreshLayout=(SwipeRefreshLayout)findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestUpdate();
                handler.post(refreshing);
            }
        });

        // Without network at start, no request is made and the list stays empty without a message.
        if(OruxdownloaderUtils.isNetworkAvailable(this)){
            updateList();
        }
    }


    /*
    * Actualiza la lista de información a mostrar al usuario
    * mediante peticiones REST.
    * */
    private void updateList(){
        Network.NTask.Callback cb=new Network.NTask.Callback(){
            @Override
            public void onResponse(String response) {
                // The response must be a JSON array of MapPackage objects. The adapter is replaced
                // with the parsed list; an answer that is no list (empty, null or not JSON) gives an
                // empty one.
                MapPackage[] mapPackages=null;
                try {
                    mapPackages=getGson().fromJson(response, MapPackage[].class);
                } catch (JsonParseException e) {
                    Log.e(MainActivity.class.getName(), "The answer is no list of map packages", e);
                }
                List<MapPackage> packagesList=new ArrayList<>();
                for(MapPackage mp:mapPackages!=null?mapPackages:new MapPackage[0]){
                    packagesList.add(mp);
                }
                setAdapter(packagesList,true);
                // Cleared in both callbacks so the update action can run again after success or
                // error.
                updatingList=false;
            }
            @Override
            public void onError(Network.NTask.Error error, int statusCode) {
                // Devolvemos una lista vacia
                setAdapter(new ArrayList<MapPackage>(),true);
                updatingList=false;
            }
        };
        Network.NTask task=new Network.NTask(
                Network.NTask.HttpMethod.GET
                ,"http://api.maps.example/rest/list"
                ,this
                ,cb
                );
        task.execute();
    }



    private void setAdapter(List<MapPackage> packagesList, boolean displayMessage){
        ListAdapter adaptador=new ListAdapter(this,packagesList);
        recycler.setAdapter(adaptador);
        /*
        * Si la lista no tiene elementos y ha sido actualizada
        * informamos al usuario
        * */
        if(adaptador.getItemCount()==0 && displayMessage){
            showSnackBar(getString(R.string.empty_list));
        }
    }

    /**
     * Establecemos nuestra barra de herramientas
     */
    private void setToolbar() {
        Toolbar toolbar= (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }


    /**
     * Created on first use and reused afterwards.
     */
    private Gson getGson() {
        if(gson==null){
            gson=new Gson();
        }
        return gson;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed=true;
        int id = item.getItemId();

        switch (id){
            case R.id.action_update:
                requestUpdate();
                break;
            default:
                processed=super.onOptionsItemSelected(item);
                break;
        }
        return processed;
    }

    private void requestUpdate() {
        if(!OruxdownloaderUtils.isNetworkAvailable(this)){
            showSnackBar(getString(R.string.no_internet_connection));
        }else if(!updatingList){
            // En caso de no estar actualizando entonces actualizar la lista
            updatingList=true;
            updateList();
        }
    }

    /**
     * Permite ver un SnackBar de forma más opcional
     */
    private void showSnackBar(String msg) {
        Snackbar.make(findViewById(R.id.swipe_refresh_layout),msg,Snackbar.LENGTH_LONG).show();
    }
}
