/*
 * A single static, mutable list of map packages, shared by any code in the app.
 */
package es.fenvoza.cartoapp.developing;

import es.fenvoza.cartoapp.dto.MapPackage;

import java.util.ArrayList;
import java.util.List;

public class MapPackages {

    public static List<MapPackage> mapPackageList = new ArrayList<MapPackage>();

}
