/*
 * Shows one map package passed in the launch intent: its name, description, size in GB, an
 * optional thumbnail and a state line, and lets the user start a download of it. The floating
 * button checks the network, then that no download service is running, then Wi-Fi, and finally
 * opens a dialog listing storage roots. Picking a root, with write permission granted, sends the
 * map and the chosen folder to DownloadService. Progress comes back as broadcasts to the receiver,
 * which rewrites the state text and re-enables the button. The receiver is registered in onCreate,
 * unregistered in onStop and registered again in onResume, with intentFilter marking whether it is
 * registered.
 */
package es.fenvoza.cartoapp;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import es.fenvoza.cartoapp.dto.MapPackage;
import es.fenvoza.cartoapp.network.DownloadService;
import es.fenvoza.cartoapp.utils.OruxdownloaderUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class DetailActivity extends AppCompatActivity {

    /**
     * Intent extra keys: EXTRA_MAP carries the MapPackage both into this activity and to
     * DownloadService, and EXTRA_FILE carries the chosen storage folder to the service.
     */
    public static final String EXTRA_MAP="es.fenvoza.oruxdownloader.map";
    public static final String EXTRA_FILE="es.fenvoza.oruxdownloader.file";
    /**
     * Package and class of the system Wi-Fi settings screen, which the Wi-Fi warning dialog
     * launches explicitly.
     */
    private static final String ANDROID_SETTINGS_COMPONENT="com.android.settings";
    private static final String ANDROID_WIFI_SETTINGS_COMPONENT="com.android.settings.wifi.WifiSettings";
    /**
     * 1 MB= 1048576 Bytes
     */
    public static final long MB_BYTES=1048576;
    private TextView sizeText;
    private ImageView imageView;
    private FloatingActionButton fab;
    private MapPackage map;
    private CollapsingToolbarLayout collapser;
    private TextView descriptionText;
    private TextView stateText;
    private DrawerLayout drawerLayout;
    private LinearLayout actionAbout;
    private LinearLayout actionShare;
    /**
     * Non-null exactly while the receiver is registered, so onStop never unregisters twice and
     * onResume never registers twice.
     */
    private IntentFilter intentFilter;
    /**
     * Candidate download roots built by displayModalStorage; the item click handler indexes this
     * list by row position, so it must stay the same list the adapter shows.
     */
    private List<File> storageList;
    /**
     * Created once and reused for every storage dialog; each call only sets a new view on it and
     * creates a new dialog.
     */
    private AlertDialog.Builder builder;
    /**
     * Set as soon as the Wi-Fi warning dialog is shown, whichever button is later pressed;
     * onResume clears it and may reopen the storage dialog.
     */
    private boolean wifiSettingsLaunched;
    /**
     * Shared across instances and with ModalStorageListAdapter through getDecimalFormatter; the
     * pattern keeps at most two decimals, e.g. 1.5 stays 1.5 and 2.456 becomes 2.46.
     */
    private static DecimalFormat decimalFormat;
    /**
     * Both storage permissions are requested together when the user picks a storage entry without
     * write permission.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /*
    * Codigo de verificación de permisos
    * */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;


    /**
     * Starts the detail screen for the given map from another activity.
     */
    public static void createInstance(Activity activity,MapPackage map){
        Intent intent=getLaunchIntent(activity,map);
        activity.startActivity(intent);
    }

    /**
     * Builds the explicit intent carrying the map under EXTRA_MAP; onCreate reads it back with
     * getSerializableExtra.
     */
    public static Intent getLaunchIntent(Context context,MapPackage map){
        Intent intent=new Intent(context,DetailActivity.class);
        intent.putExtra(EXTRA_MAP,map);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_activity);
        setToolbar();
        if(getSupportActionBar()!=null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        Intent intent=getIntent();
        // Registramos el BroadcastReceiver
        registerDownloadReceiver();
        // Precondition: the launch intent must carry the map, since the rest of onCreate and every
        // listener use it directly.
        map=(MapPackage) intent.getSerializableExtra(EXTRA_MAP);

        //Referenciamos el TextView de la descripción
        descriptionText=(TextView)findViewById(R.id.description_text);
        descriptionText.setText(map.getDescription());

        // Referenciamos el DecimalFormat
        decimalFormat=getDecimalFormatter();

        // Referenciamos el tamaño del map
        sizeText=(TextView)findViewById(R.id.size_text);
        // File size is in bytes; dividing by MB_BYTES and then by 1024 gives GB, e.g. 1610612736
        // bytes / 1048576 = 1536 MB, / 1024 = 1.5, shown as "1.5 GB".
        double size=map.getFileSize()/ (double) MB_BYTES/1024.0;
        String formattedSizeText= decimalFormat.format(size)+" GB";
        sizeText.setText(formattedSizeText);


        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        actionAbout = (LinearLayout) findViewById(R.id.item_about);
        // Escuchamos los eventos del item del menu
        actionAbout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // The about item lives in the end-side drawer, so the drawer is closed before the
                // new screen opens.
                drawerLayout.closeDrawer(GravityCompat.END);
                // Creamos la acción para lanzar el 'About'
                Intent intent = new Intent(DetailActivity.this, AboutActivity.class);
                startActivity(intent);
            }
        });

        actionShare=(LinearLayout)findViewById(R.id.item_share);
        actionShare.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Creamos la acción para enviar información
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                // Shares the map's name and URL as plain text through the system chooser.
                shareIntent.putExtra(Intent.EXTRA_TEXT, "Nombre del mapa: "+map.getName()+"\n"+" URL: "+map.getUrl());
                shareIntent.setType("text/plain");
                startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.send_to)));
            }
        });

        // Referenciamos al CollapsintToolbarLayout
        collapser=(CollapsingToolbarLayout)findViewById(R.id.collapser);
        // Establecemos el titulo mediante el objeto recibido
        collapser.setTitle(map.getName());
        fab=(FloatingActionButton)findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Order of checks: without a network only a message appears; a running download
                // service blocks a second download; otherwise, without Wi-Fi a confirmation dialog
                // comes first, and with Wi-Fi the storage dialog opens at once.
                if(!OruxdownloaderUtils.isNetworkAvailable(DetailActivity.this)){
                    showSnackBar(getString(R.string.no_internet_connection));
                }else if(!isDownloadServiceRunning()){//Comprobamos que no haya un servicio corriendo
                    if(!OruxdownloaderUtils.isWifiEnabled(DetailActivity.this)){
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DetailActivity.this);
                        alertDialogBuilder.setTitle(R.string.wd_title);
                        alertDialogBuilder.setMessage(R.string.wd_content);
                        // Not cancelable, so the user must either continue without Wi-Fi or open
                        // the Wi-Fi settings.
                        alertDialogBuilder.setCancelable(false);

                        alertDialogBuilder.setPositiveButton(R.string.wd_continue,new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,int id) {
                                                // Continuamos sin wifi mostrando el almacenamiento disponible
                                                displayModalStorage();
                                            }
                                        });

                        alertDialogBuilder.setNegativeButton(R.string.wd_settings,new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,int id) {
                                                // Abrimos los ajustes de wifi del sistema
                                                Intent intent = new Intent("android.intent.action.MAIN", null);
                                                intent.addCategory("android.intent.category.LAUNCHER");

                                                ComponentName cn = new ComponentName(
                                                        ANDROID_SETTINGS_COMPONENT,
                                                        ANDROID_WIFI_SETTINGS_COMPONENT);

                                                intent.setComponent(cn);

                                                // NEW_TASK opens the settings screen in its own task
                                                // rather than on top of this one.
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(intent);
                                            }
                                        });
                        // create alert dialog
                        alertDialogBuilder.show();
                        // Read in onResume: when the user comes back with Wi-Fi on, the storage
                        // dialog opens without another tap.
                        wifiSettingsLaunched=true;
                    }else{
                        displayModalStorage();
                    }
                }else{
                    showSnackBar(getString(R.string.wait_for_download_message));//Informamos que ya hay una descarga en curso
                }
            }
        });

        // The thumbnail is requested only when the map says it has one; otherwise the image view
        // is left as laid out.
        if(map.getThumbnail()){
            imageView=(ImageView)findViewById(R.id.image_paralax);
            String url = null;
            try {
                // The loader singleton is initialised with default settings before use, on every
                // creation of this activity.
                ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
                ImageLoader imageLoader = ImageLoader.getInstance();
                // URLEncoder turns spaces into '+', which is then replaced by %20 so the name fits
                // a path segment, e.g. "Sierra Norte" becomes "Sierra%20Norte".
                url = "http://api.maps.example/rest/mapthumb/"+ URLEncoder.encode(map.getName(), "UTF-8").replaceAll("\\+","%20");
                imageLoader.loadImage(url, new SimpleImageLoadingListener(){
                    @Override
                    public void onLoadingComplete(String imageUri, View view,final Bitmap loadedImage) {
                        final Animation fadeInAnimation = AnimationUtils.loadAnimation(DetailActivity.this, R.anim.fadein);
                        final Animation fadeoutAnimation = AnimationUtils.loadAnimation(DetailActivity.this, R.anim.fadeout);
                        // Cross-fade: the current image fades out, the new bitmap is set only when
                        // that animation ends, and then it fades in.
                        fadeoutAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                imageView.setImageBitmap(loadedImage);
                                imageView.startAnimation(fadeInAnimation);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        imageView.startAnimation(fadeoutAnimation);
                    }
                });
            } catch (UnsupportedEncodingException e) {
                // Reached only if UTF-8 encoding fails; the thumbnail is then skipped and the rest
                // of the screen still works.
                Log.e(DetailActivity.class.getName(),"Error loading image thumbnail",e);
            }
        }
        stateText=(TextView)findViewById(R.id.stateText);
        // Starts false, so the storage dialog opens from onResume only after the Wi-Fi dialog has
        // been shown.
        wifiSettingsLaunched=false;
        // The initial state comes from the running service and the map registry, as decided in
        // updateState.
        updateState();
    }// end onCreate

    /*
    * Muestra el modal con la lista de almacenamiento de la que dispone el sistema
    * */
    private void displayModalStorage() {
        // Rebuilt on each call, so the dialog lists the storage present at that moment.
        storageList=new ArrayList<>();
        File rootStorage = new File("/storage");
        File[] storageFiles=rootStorage.listFiles();

        //Añadimos las carpetas 'sdcard' distintas de 'sdcard0' y con tamaño mayor que cero
        for(File f:storageFiles){
            // Keeps entries whose name contains "sdcard" in any case, except one named exactly
            // "sdcard0", and whose length is positive; e.g. "sdcard1" passes, while "sdcard0" and
            // "emulated" do not.
            if(f.getName().toLowerCase().indexOf("sdcard")!=-1 && !f.getName().equals("sdcard0")&& f.length()>0){
                storageList.add(f);
            }
        }
        // Añadimos el path del almacenamiento interno estándar para android
        storageList.add(new File("/storage/emulated/0"));
        ModalStorageListAdapter adapter=new ModalStorageListAdapter(this, storageList);

        AlertDialog dialog = buildDialog(adapter);
        dialog.show();
    }

    /**
     * Inflates a fresh storage view into the shared builder on each call and wires the list and
     * the cancel button to the dialog it creates; the caller shows that dialog.
     */
    private AlertDialog buildDialog(ModalStorageListAdapter adapter) {
        if(builder==null){
            builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
        }
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.storage_modal, null, false);

        ListView modalListView=(ListView)view.findViewById(R.id.modalListView);
        Button cancelBtn=(Button)view.findViewById(R.id.modalCancelBtn);
        modalListView.setAdapter(adapter);

        builder.setView(view);
        final AlertDialog dialog = builder.create();
        modalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Without write permission the click only asks for it and the dialog stays open;
                // the user taps the entry again once permission is granted.
                int permissionStorage = ActivityCompat.checkSelfPermission(DetailActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if(permissionStorage!= PackageManager.PERMISSION_GRANTED){
                    // We don't have permission so prompt the user
                    ActivityCompat.requestPermissions(
                            DetailActivity.this,
                            PERMISSIONS_STORAGE,
                            REQUEST_EXTERNAL_STORAGE
                    );
                }else{
                    // The row position indexes storageList directly, because the adapter was built
                    // on this same list.
                    File selectedFile=storageList.get(position);
                    beginDownload(selectedFile);
                    dialog.cancel();
                }
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        return dialog;
    }

    /*
    * Nos permite recibir las respuestas del DownloadService al finalizar una tarea a través
    * de un IntentFilter definido estáticamente por nosotros y que desregistramos en onStop
    * */
    private void registerDownloadReceiver() {
        // Listens for DownloadService.NOTIFICATION broadcasts; intentFilter also serves as the
        // flag that onStop and onResume check.
        intentFilter=new IntentFilter(DownloadService.NOTIFICATION);
        registerReceiver(receiver,intentFilter);
    }

    private void setToolbar() {
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    /**
     * Permite ver un SnackBar de forma más opcional
     */
    private void showSnackBar(String msg) {
        Snackbar.make(findViewById(R.id.coordinator),msg,Snackbar.LENGTH_LONG).show();
    }

    /**
     * Actualiza el estado actual de la actividad
     */
    private void updateState() {
        // Precedence: an active download of this map beats an installed state, which beats not
        // downloaded. The button is disabled only while this map is downloading.
        if(isDownloadServiceRunning() && OruxdownloaderUtils.isMapProcessing(map.getName(),this)){
            fab.setEnabled(false);
            stateText.setText(R.string.downloading_text);
        }else if(OruxdownloaderUtils.isMapRegistered(map.getName(),this)){
            stateText.setText(R.string.installed_text);
            fab.setEnabled(true);
        }else{
            stateText.setText(R.string.not_downloaded_text);
            fab.setEnabled(true);
        }
    }

    /**
     * Inicia la descarga del map mediante el servicio
     */
    private void beginDownload(File file) {
        // Hands the map and the target folder to the service, then shows the downloading state and
        // disables the button until a broadcast enables it again.
        Intent intent=new Intent(this,DownloadService.class);
        intent.putExtra(EXTRA_MAP,map);
        intent.putExtra(EXTRA_FILE,file);
        startService(intent);
        stateText.setText(R.string.downloading_text);
        fab.setEnabled(false);// TODO:Trabajar bien las modificaciones de los controles
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item opens the end-side drawer; any other item, including the home/up
        // arrow, acts as back.
        switch (id){
            case R.id.action_settings:
                // Abrimos el RightDrawer
                drawerLayout.openDrawer(GravityCompat.END);
                break;
            default:
                super.onBackPressed();
                break;
        }
        return true;
    }

    /**
     * Comprueba si se está ejecutando una instancia del servicio de descarga
     */
    private boolean isDownloadServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Scans every running service on the device for DownloadService by class name, so true
        // means a download of any map is in progress, not necessarily this one.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DownloadService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /*
    * BroadcastReceiver encargado de escuchar los eventos lanzados desde el DownloadService
    * */
    private BroadcastReceiver receiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Without extras, only the button is re-enabled. An unknown action, or one about another
            // map, leaves the state text unchanged. The button is enabled again after every broadcast.
            Bundle bundle=intent.getExtras();
            boolean success=false;
            // Only broadcasts naming this screen's map change the text. A successful DOWNLOADED
            // means installation follows, a successful INSTALLED means the map is ready, and the
            // third action reports that the app the maps are meant for is missing.
            if(bundle!=null && map.getName().equals(bundle.getString(DownloadService.EXTRA_MAP_NAME))){
                String action=bundle.getString(DownloadService.EXTRA_ACTION);
                success=bundle.getBoolean(DownloadService.EXTRA_SUCCESS);
                if(action.equals(DownloadService.ACTION_DOWNLOADED)){
                    if(success){
                        stateText.setText(R.string.installing_text);
                    }else{
                        stateText.setText(R.string.download_error_text);
                    }
                }else if(action.equals(DownloadService.ACTION_INSTALLED)){
                    if(success){
                        stateText.setText(R.string.installed_text);
                    }else{
                        stateText.setText(R.string.install_error_text);
                    }
                }else if(action.equals(DownloadService.ACTION_NO_ORUXMAPS)){
                    // En caso de que no esté instalado Oruxmaps entonces no nos permitirá realizar la descarga
                    stateText.setText(R.string.no_oruxmaps);
                }
            }
            fab.setEnabled(true);
        }
    };

    /**
     * Desregistra el receptor de los eventos del servicio de descarga
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Unregisters only when registered, then clears intentFilter so onResume registers again;
        // broadcasts sent while the activity is stopped are not received.
        if(intentFilter!=null){
            //Deregistramos el BroadcastReceiver del servicio
            unregisterReceiver(receiver);
            intentFilter=null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Comprobamos que no se ha producido antes el registro del intent, lo vamos a registrar
        if(intentFilter==null){
            registerDownloadReceiver();
        }
        // The flag is cleared first, so this check runs once per visit to settings; if Wi-Fi is
        // still off, nothing opens and the user must tap the button again.
        if(wifiSettingsLaunched){
            wifiSettingsLaunched=false;
            if(OruxdownloaderUtils.isWifiEnabled(this)){
                displayModalStorage();
            }
        }
    }

    /**
     * Lazily creates the shared "#.##" formatter; ModalStorageListAdapter calls it as well, so it
     * works even before any DetailActivity has set the field.
     */
    public static DecimalFormat getDecimalFormatter() {
        if(decimalFormat==null){
            decimalFormat=new DecimalFormat("#.##");
        }
        return decimalFormat;
    }
}
