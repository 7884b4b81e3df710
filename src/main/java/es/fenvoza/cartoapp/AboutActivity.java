package es.fenvoza.cartoapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Pantalla 'Acerca de', abierta desde el menú lateral del detalle.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);
    }
}
