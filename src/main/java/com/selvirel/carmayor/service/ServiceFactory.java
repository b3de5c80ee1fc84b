/*
 * Keeps a static registry from lowercased service names to Service subclasses and creates a new
 * instance of a registered class on demand. The table is filled once at class load; put adds or
 * replaces entries, and create looks names up regardless of letter case.
 */
package com.selvirel.carmayor.service;

import java.util.HashMap;
import java.util.Map;

public class ServiceFactory {

    /**
     * Keys are always stored lowercased, so lookups lowercase too; underscores still count, e.g.
     * "datacache_service" matches but "DataCacheService" does not.
     */
    static private Map<String,Class<? extends Service>> mClass;

    static {
        mClass = new HashMap<>();
        mClass.put("DataCache_Service".toLowerCase(), DataCacheService.class);
        mClass.put("Base_Service".toLowerCase(), BaseService.class);
        mClass.put("User_Service".toLowerCase(), UserService.class);
        mClass.put("Member_Service".toLowerCase(), MemberService.class);
        mClass.put("Product_Service".toLowerCase(), ProductService.class);
        mClass.put("Brand_Service".toLowerCase(), BrandService.class);
        mClass.put("PerfectData_Service".toLowerCase(), PerfectDataService.class);
        mClass.put("Near_Service".toLowerCase(), NearService.class);
        mClass.put("ImageLoader_Service".toLowerCase(), ImageLoaderService.class);
        mClass.put("Distributor_Service".toLowerCase(), DistributorService.class);
        mClass.put("ShopCar_Service".toLowerCase(),ShopCarService.class);
        mClass.put("Friend_Service".toLowerCase(), FriendService.class);
        mClass.put("Manifest_Service".toLowerCase(), ManifestService.class);
        mClass.put("Order_Service".toLowerCase(), OrderService.class);
        // This key has no underscore, so callers must ask for "UplocalInfoService" in some letter
        // case.
        mClass.put("UplocalInfoService".toLowerCase(), UplocalInfoService.class);
        mClass.put("PublicMes_Service".toLowerCase(), PublicMesService.class);
        mClass.put("UpLoadImage_Service".toLowerCase(), UpLoadImageService.class);
        mClass.put("GetPublicMes_Service".toLowerCase(), GetPublicMesService.class);
        mClass.put("GetInfo_Service".toLowerCase(), UserInfoServer.class);
        mClass.put("ThirdLogin_Service".toLowerCase(), ThirdLoginService.class);
    }

    /**
     * Replaces any class already registered under the same lowercased name.
     */
    static public void put(String name, Class<? extends Service> clazz) {
        mClass.put(name.toLowerCase(), clazz);
    }

    static public Service create(String name) {
        // Each call builds a fresh instance through the class's no-argument constructor. An
        // unknown name or a failed instantiation returns null, and exceptions thrown inside the
        // constructor itself are not caught here.
        if(mClass.containsKey(name.toLowerCase())) {
            try {
                return mClass.get(name.toLowerCase()).newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

}
