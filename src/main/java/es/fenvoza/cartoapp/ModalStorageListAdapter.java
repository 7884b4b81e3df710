/*
 * Renders each storage root of the download dialog as a row with a display name, free and total
 * space in GB, and the absolute path. Each row is inflated anew on every call, with no view reuse.
 * Sizes come from StatFs on the row's path and are formatted with the formatter shared from
 * DetailActivity.
 */
package es.fenvoza.cartoapp;

import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;

public class ModalStorageListAdapter extends ArrayAdapter<File> implements ItemClickListener{

    private final Context context;

    public ModalStorageListAdapter(Context context,List<File> objects) {
        // The -1 resource id is never used for inflation, because getView builds each row itself.
        super(context, -1, objects);
        this.context=context;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView=inflater.inflate(R.layout.storage_item_modal,parent,false);
        // Obtenemos una referencia del objeto en esta posición del listado
        File item =getItem(position);

        TextView title=(TextView)rowView.findViewById(R.id.storageTitle);
        TextView spaceAvailable=(TextView)rowView.findViewById(R.id.freeSpace);
        TextView path=(TextView)rowView.findViewById(R.id.path);

        String filePath=item.getAbsolutePath();
        // A folder named "0", the last part of the internal storage path, gets a fixed label; any
        // other root shows its own name, e.g. sdcard1.
        String fileName=(item.getName().equals("0"))?"Almacenamiento interno":item.getName();

        double sdAvailableSize;
        double sdTotalSize;

        StatFs statFs = new StatFs(filePath);

        // API 18 added the long getters; the older branch casts to long before multiplying, so
        // block count times block size cannot overflow an int on cards larger than 2 GB.
        if(Build.VERSION.SDK_INT>=18){
            //New version
            sdTotalSize = statFs.getBlockCountLong() * statFs.getBlockSizeLong();
            sdAvailableSize = statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
        }else{
            //Old version
            sdTotalSize = (long) statFs.getBlockCount() * statFs.getBlockSize();
            sdAvailableSize = (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
        }
        DecimalFormat decimalFormat=DetailActivity.getDecimalFormatter();
        // Bytes to GB as in DetailActivity, e.g. 32212254720 total bytes gives 30, shown as "… de
        // 30 GB".
        double sizeAvailable=sdAvailableSize/DetailActivity.MB_BYTES/1024.0;
        double totalSize=sdTotalSize/DetailActivity.MB_BYTES/1024.0;

        String fileSpace=decimalFormat.format(sizeAvailable)+" de "+decimalFormat.format(totalSize)+ " GB";

        title.setText(fileName);
        spaceAvailable.setText(fileSpace);
        path.setText(filePath);

        return rowView;
    }

    /*
    * Registra en el log el click sobre un elemento
    * */
    @Override
    public void onItemClick(View view, int position) {
        // Only logs the click; item clicks in the storage dialog are handled by the ListView
        // listener set in DetailActivity.
        Log.i("ADAPTER","ITEM CLICKED");
    }
}
