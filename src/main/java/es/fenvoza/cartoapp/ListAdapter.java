/*
 * Shows a fixed list of map packages in a RecyclerView, one row per package with its name and
 * description. A tap on a row reaches the adapter through the holder's ItemClickListener, and the
 * adapter opens the detail screen for the package at that position. Binding and clicks both index
 * into the same list, so a row always opens the package it shows.
 */
package es.fenvoza.cartoapp;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import es.fenvoza.cartoapp.dto.MapPackage;

import java.util.List;

/**
 * Adaptador del listado de paquetes de mapas: una fila por paquete, y al pulsarla se abre su detalle.
 */
public class ListAdapter extends RecyclerView.Adapter<ListAdapter.MapViewHolder> implements ItemClickListener {

    private final Activity activity;
    /**
     * Kept exactly as passed in, not copied, so changes made to it elsewhere show up here only
     * once the RecyclerView is told about them.
     */
    private final List<MapPackage> items;

    public ListAdapter(Activity activity, List<MapPackage> items) {
        this.activity = activity;
        this.items = items;
    }

    public static class MapViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView name;
        private final TextView description;
        private final ItemClickListener listener;

        MapViewHolder(View view, ItemClickListener listener) {
            super(view);
            name = (TextView) view.findViewById(R.id.name);
            description = (TextView) view.findViewById(R.id.description);
            this.listener = listener;
            // The whole row is clickable, not just its two text views.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read when the click happens, not when the holder was bound, so a
            // recycled holder reports the row it shows now.
            listener.onItemClick(view, getAdapterPosition());
        }
    }

    @Override
    public MapViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
        // The adapter passes itself as the listener, so every holder's click ends in onItemClick
        // below.
        return new MapViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(MapViewHolder holder, int position) {
        MapPackage map = items.get(position);
        holder.name.setText(map.getName());
        holder.description.setText(map.getDescription());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /*
    * Abre el detalle del paquete pulsado
    * */
    @Override
    public void onItemClick(View view, int position) {
        DetailActivity.createInstance(activity, items.get(position));
    }
}
