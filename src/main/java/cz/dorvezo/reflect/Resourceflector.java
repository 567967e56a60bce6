package cz.dorvezo.reflect;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Util;
import cz.dorvezo.app.Application;

import java.util.HashMap;
import java.util.Map;

/**
 * A utility mimicking auto-generation of Android frameworks R class,
 * resolving resources by name through reflection on the application's R classes.
 */
public class Resourceflector {

    private static final Log LOG = new Log(Resourceflector.class);

    /**
     * Maps a resource type such as "string" to the R class for that type and its per-name id
     * cache.
     */
    private static final Map<String, Item> sCache = new HashMap<>();

    private static final Application.OnFlushCache sFlushCache = Resourceflector::clear;

    static {
        // Registered once when the class loads, so an application cache flush also drops every
        // resolved id.
        Application.onFlushCache.add(sFlushCache);
    }

    /**
     * Drops all cached classes and ids; the next resolve reloads the R classes by reflection.
     */
    public static void clear() {
        sCache.clear();
    }

    /**
     * Method mimicking AndroidUtil.getBoolean(...), returning null if the resource is not found.
     * @param name The name of the resource.
     */
    @Nullable
    public static Boolean getBoolean(@NonNull final String name) {
        final int id = resolve(name, "bool");
        return id == 0 ? null : AndroidUtil.getBoolean(id);
    }

    /**
     * Method mimicking AndroidUtil.getBoolean(...), returning def if the resource is not found.
     * @param name The name of the resource.
     */
    public static boolean getBoolean(@NonNull final String name, final boolean def) {
        // The boxed lookup returns null when the resource is missing, so def is used only in that
        // case.
        return Util.coalesce(getBoolean(name), def);
    }

    /**
     * Method mimicking AndroidUtil.getColor(...), returning null if the resource is not found.
     * @param name The name of the resource.
     */
    @Nullable
    public static Integer getColor(@NonNull final String name) {
        final int id = resolve(name, "color");
        return id == 0 ? null : AndroidUtil.getColor(id);
    }

    /**
     * Method mimicking AndroidUtil.getColor(...), returning def if the resource is not found.
     * @param name The name of the resource.
     */
    public static int getColor(@NonNull final String name, final int def) {
        return Util.coalesce(getColor(name), def);
    }

    /**
     * Method mimicking AndroidUtil.getDimension(...), returning null if the resource is not found.
     * @param name The name of the resource.
     */
    @Nullable
    public static Integer getDimension(@NonNull final String name) {
        final int id = resolve(name, "dimen");
        return id == 0 ? null : AndroidUtil.getDimension(id);
    }

    /**
     * Method mimicking AndroidUtil.getDimension(...), returning def if the resource is not found.
     * @param name The name of the resource.
     */
    public static int getDimension(@NonNull final String name, final int def) {
        return Util.coalesce(getDimension(name), def);
    }

    /**
     * Method mimicking AndroidUtil.getDrawable(...), returning null if the resource is not found.
     * @param name The name of the resource.
     */
    @Nullable
    public static Drawable getDrawable(@NonNull final String name) {
        final int id = resolve(name, "drawable");
        return id == 0 ? null : AndroidUtil.getDrawable(id);
    }

    /**
     * Returns the id resource with the given name, or null if it is not found.
     * @param name The name of the resource.
     */
    @Nullable
    public static Integer getId(@NonNull final String name) {
        final int id = resolve(name, "id");
        // The resolved id is returned as is, with no resource lookup.
        return id == 0 ? null : id;
    }

    /**
     * Returns the id resource with the given name, or def if it is not found.
     * @param name The name of the resource.
     */
    public static int getId(@NonNull final String name, final int def) {
        return Util.coalesce(getId(name), def);
    }

    /**
     * Method mimicking AndroidUtil.getInteger(...), returning null if the resource is not found.
     * @param name The name of the resource.
     */
    @Nullable
    public static Integer getInteger(@NonNull final String name) {
        final int id = resolve(name, "integer");
        return id == 0 ? null : AndroidUtil.getInteger(id);
    }

    /**
     * Method mimicking AndroidUtil.getInteger(...), returning def if the resource is not found.
     * @param name The name of the resource.
     */
    public static int getInteger(@NonNull final String name, final int def) {
        return Util.coalesce(getInteger(name), def);
    }

    /**
     * Method mimicking AndroidUtil.getString(...), returning null if the resource is not found.
     * @param name The name of the resource.
     */
    @Nullable
    public static String getString(@NonNull final String name) {
        final int id = resolve(name, "string");
        return id == 0 ? null : AndroidUtil.getString(id);
    }

    /**
     * Returns the resource id for the name and type, or 0 if either the R class or the field is
     * missing. The cache is a plain HashMap with no locking, so calls are expected from one
     * thread.
     */
    public static int resolve(@NonNull final String name, @NonNull final String type) {
        Item item = sCache.get(type);
        if (item == null) {
            // Nested R classes are named with '$', e.g. an application id "com.example" and type
            // "string" give "com.example.R$string".
            final String clsName = AndroidUtil.getApplicationId() + ".R$" + type;
            try {
                item = new Item(Class.forName(clsName));
            } catch (ClassNotFoundException ex) {
                LOG.error("Failed to find class %s: %s", clsName, ex);
            }
            if (item == null) {
                item = new Item(null);
            }
            sCache.put(type, item);
        }

        // A type whose R class was not found is cached as an Item with no class, so later lookups
        // of that type return 0 at once without retrying Class.forName until the cache is flushed.
        if (item.cls != null && item.cache != null) {
            Integer id = item.cache.get(name);
            if (id == null) {
                try {
                    // Resource ids are public static int fields, so the receiver passed to getInt
                    // is null.
                    id = item.cls.getField(name).getInt(null);
                } catch (NoSuchFieldException ex) {
                    // field is not found, silent
                } catch (IllegalAccessException ex) {
                    LOG.warning("Failed to access resource %s/%s", type, name);
                }
                // Missing or inaccessible fields are stored as 0, so a failed name is not
                // reflected on again; 0 is never a valid resource id and every getter treats it as
                // "not found".
                if (id == null) {
                    id = 0;
                }
                item.cache.put(name, id);
            }
            return id;
        }

        return 0;
    }

    private static final class Item {
        public final Class<?> cls;
        public final Map<String, Integer> cache;

        public Item(@Nullable Class<?> cls) {
            this.cls = cls;
            // The name cache exists only when a class was found; resolve checks both fields before
            // use.
            this.cache = this.cls == null ? null : new HashMap<>();
        }
    }
}
