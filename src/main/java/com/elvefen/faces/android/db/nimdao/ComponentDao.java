/*
 * Stores and reads components in a SQLite table named "component", where each row holds one
 * component plus the fields of the group it belongs to: robot id, group id, group type and
 * major/minor version. Queries filter by robot_id together with comp_name or comps_type, and turn
 * rows into objects through getComponents (the group) and getComponent (the item, chosen by its
 * control string). Writes go through insertComponent, which first calls isComponentExist; that
 * call stores the matched row's _id in mUpdateId, and the update that follows relies on it. The
 * database is fetched from FreeppDb.getInstance() on every call.
 */
package com.elvefen.faces.android.db.nimdao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.elvefen.faces.android.db.FreeppDb;
import com.elvefen.faces.android.db.nimtable.ComponentTable;
import com.elvefen.faces.android.entity.component.BaseComponent;
import com.elvefen.faces.android.entity.component.BaseComponents;
import com.elvefen.faces.android.entity.component.ButtonComponent;
import com.elvefen.faces.android.entity.component.CameraComponents;
import com.elvefen.faces.android.entity.component.SwitchComponent;
import com.elvefen.faces.android.entity.nim.BaseDevice;
import com.elvefen.faces.android.utility.Print;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComponentDao implements ComponentTable
{
    private static final String TAG = "ComponentDao";

    /**
     * Holds the _id of the last row matched by isComponentExist. It is written only there and read
     * only by insertComponent, and it keeps its previous value when no row matches.
     */
    private int mUpdateId;

    /*** getHolaDB*/
    private SQLiteDatabase getHolaDB()
    {
        // Nothing is cached here, so each method uses whatever database FreeppDb returns at the
        // moment of the call.
        return FreeppDb.getInstance().getSqlDateBase();
    }

    /**
     * queryComponents component db query Component by rid and comps_type
     */
    public BaseComponents queryComponents(String rid, String component_type)
    {
        // Stays null when no row matches or the query throws, so callers must handle null.
        BaseComponents components = null;
        Cursor cursor = null;
        try
        {
            String whereClause = String.format("%s = ? AND %s = ?", "robot_id", "comps_type");
            String[] whereArgs =
            {
                rid, component_type
            };
            // A null column list returns every column. All rows for this robot and group type are
            // read together into one group object.
            cursor = getHolaDB().query("component", null, whereClause, whereArgs, null, null,
                    null);
            // buildComponents needs the cursor already on the first row, because it reads the
            // group fields before its do/while loop.
            if(cursor.moveToFirst())
            {
                components = buildComponents(cursor);
            }
        }
        catch(Exception e)
        {
            Print.w(TAG, "queryComponents : DB Exception", e);
        }
        finally
        {
            if(cursor != null)
            {
                cursor.close();
            }
        }
        return components;
    }

    /**
     * queryAllComponents component db query all Component by rid
     */
    public Map<String, BaseComponents> queryAllComponents(String rid)
    {
        // An empty map is returned when nothing matches or the query throws. The map is replaced
        // only after buildComponentsMap returns, so a failure inside it still leaves this empty
        // map.
        Map<String, BaseComponents> componentsMap = new HashMap<String, BaseComponents>();
        Cursor cursor = null;
        try
        {
            String whereClause = String.format("%s = ?", "robot_id");
            String[] whereArgs =
            {
                rid
            };
            cursor = getHolaDB().query("component", null, whereClause, whereArgs, null, null,
                    null);
            if(cursor.moveToFirst())
            {
                componentsMap = buildComponentsMap(cursor);
            }
        }
        catch(Exception e)
        {
            Print.w(TAG, "queryAllComponents : DB Exception", e);
        }
        finally
        {
            if(cursor != null)
            {
                cursor.close();
            }
        }
        return componentsMap;
    }

    /**
     * queryCompoentValue component db query value by rid and compoent_name
     */
    public BaseComponent queryCompoentValue(String robotId, String componentName)
    {
        BaseComponent component = null;
        String whereClause = String.format("%s = ? AND %s = ?", "robot_id", "comp_name");
        String[] whereArgs =
        {
            robotId, componentName
        };
        Cursor cursor = null;
        try
        {
            cursor = getHolaDB().query("component", null, whereClause, whereArgs, null, null,
                    null);
            if(cursor.moveToFirst())
            {
                // Only the first matching row is used. There is no ORDER BY, so if duplicates
                // exist, the row picked is whatever SQLite returns first.
                component = getComponent(componentName, cursor.getString(cursor
                        .getColumnIndex("comp_type")), cursor.
                        getString(cursor.getColumnIndex("comp_value")), cursor.getString(cursor.
                        getColumnIndex("comp_control")), cursor.getString(cursor
                        .getColumnIndex("comp_definition")));
            }
        }
        catch(Exception e)
        {
            Print.w(TAG, "queryCompoentValue : DB Exception", e);
        }
        finally
        {
            if(cursor != null)
            {
                cursor.close();
            }
        }
        return component;
    }

    /**
     * query the first component with the given name among the main robots of the devices
     */
    public BaseComponent queryCompoentSet(List<BaseDevice> devices, String componentName)
    {
        BaseComponent component = null;

        StringBuilder sb = new StringBuilder();
        // There is one placeholder per device's main robot id plus one for the name. For example,
        // two devices give "(robot_id = ? OR robot_id = ?) AND comp_name = ?" with args [rid0,
        // rid1, name].
        String[] whereArgs = new String[devices.size() + 1];
        sb.append("(");
        // The last device closes the parenthesis instead of appending another OR, which keeps the
        // OR group apart from the AND that follows.
        for(int i = 0; i < devices.size(); i++)
        {
            if(i != devices.size() - 1)
            {
                sb.append(String.format("%s = ? OR ", "robot_id"));
            }
            else
            {
                sb.append(String.format("%s = ?)", "robot_id"));
            }
            // This runs outside the try block, so an exception from getMainRobot() or getRid()
            // reaches the caller instead of being logged.
            whereArgs[i] = devices.get(i).getMainRobot().getRid();
        }
        sb.append(String.format(" AND %s = ?", "comp_name"));
        whereArgs[devices.size()] = componentName;

        Cursor cursor = null;
        try
        {
            // With an empty device list, the clause has no robot_id terms. The query then throws
            // inside the try block, so a warning is logged and null is returned.
            cursor = getHolaDB().query("component", null, sb.toString(), whereArgs, null, null,
                    null);
            if(cursor.moveToFirst())
            {
                component = getComponent(componentName, cursor.getString(cursor
                        .getColumnIndex("comp_type")), cursor.
                        getString(cursor.getColumnIndex("comp_value")), cursor.getString(cursor.
                        getColumnIndex("comp_control")), cursor.getString(cursor
                        .getColumnIndex("comp_definition")));
            }
        }
        catch(Exception e)
        {
            Print.w(TAG, "queryCompoentValue : DB Exception", e);
        }
        finally
        {
            if(cursor != null)
            {
                cursor.close();
            }
        }
        return component;
    }

    /**
     * queryCompoentsId component db query comps_id by rid and compoent_name
     */
    public int queryCompoentsId(String rid, String component_name)
    {
        // The default 0 is returned both when nothing matches and on error, and a caller cannot
        // tell either case from a stored id of 0.
        int componentsId = 0;
        String whereClause = String.format("%s = ? AND %s = ?", "robot_id", "comp_name");
        String[] whereArgs =
        {
            rid, component_name
        };
        Cursor cursor = null;
        try
        {
            cursor = getHolaDB().query("component", null, whereClause, whereArgs, null, null,
                    null);
            if(cursor.moveToFirst())
            {
                componentsId = cursor.getInt(cursor.getColumnIndex("comps_id"));
            }
        }
        catch(Exception e)
        {
            Print.w(TAG, "queryCompoentValue : DB Exception", e);
        }
        finally
        {
            if(cursor != null)
            {
                cursor.close();
            }
        }
        return componentsId;
    }

    /**
     * updateComponent update Component Value in sqlite
     */
    public void updateComponentValue(String rid, String componentName, String componentValue)
    {
        ContentValues cv = new ContentValues();
        cv.put("comp_value", componentValue);
        // Only comp_value changes. The row must already exist, because a missing (rid, name) pair
        // updates nothing and no row is inserted.
        String whereClause = String.format("%s=? AND %s=?", "robot_id", "comp_name");
        String[] whereArgs =
        {
            rid, componentName
        };
        // This is not wrapped in try/catch, unlike the queries, so database exceptions reach the
        // caller.
        getHolaDB().update("component", cv, whereClause, whereArgs);
    }

    /**
     * insertComponent insert table
     */
    public boolean insertComponent(String rid, int compsId, String componentsType,
            int componentsVerMajor, int componentsVerMinor, BaseComponent component)
    {
        // Returns false only for a null component or an empty rid. Past this check it returns true
        // whether the update or insert went through or not.
        if(component == null || TextUtils.isEmpty(rid))
        {
            Print.e(TAG, "insert table error");
            return false;
        }
        ContentValues values = new ContentValues();
        // The boolean from setContentValues is ignored. It can only be false for null arguments,
        // and those were already rejected above.
        setContentValues(rid, compsId, componentsType, componentsVerMajor, componentsVerMinor,
                values, component);
        // isComponentExist must run right before the update, because it sets mUpdateId. If another
        // existence check came in between, the update could target a different row.
        if(isComponentExist(rid, component))
        {
            String whereClause = String.format("%s=?", "_id");
            String[] whereArgs =
            {
                String.valueOf(mUpdateId)
            };
            // The update is keyed by _id, so every column in values overwrites the matched row,
            // including the group id, type and versions.
            getHolaDB().update("component", values, whereClause, whereArgs);
        }
        else
        {
            // insert reports failure through its return value rather than by throwing, and that
            // value is not checked here.
            getHolaDB().insert("component", null, values);
        }
        return true;
    }

    /**
     * deleteComponent delete table
     */
    public boolean deleteComponent(String rid, String componentName)
    {
        String whereClause = String.format("%s=? AND %s=?", "robot_id", "comp_name");
        String[] whereArgs =
        {
            rid, componentName
        };
        boolean deleteComp = false;
        try
        {
            // Deleting zero rows still counts as success. Only an exception makes this method
            // return false.
            getHolaDB().delete("component", whereClause, whereArgs);
            deleteComp = true;
        }
        catch(Exception e)
        {
            Print.w(TAG, "deleteComponent -- exception, info=" + e.getMessage());
        }
        return deleteComp;
    }

    /**
     * is Component Exist in Database
     */
    public boolean isComponentExist(String rid, BaseComponent component)
    {
    	boolean result = false;
        // The same guard as insertComponent, so a rejected call leaves mUpdateId unchanged.
        if(component == null || TextUtils.isEmpty(rid))
        {
            Print.e(TAG, "query component is null");
            return false;
        }
        String whereClause = String.format("%s = ? AND %s = ?", "robot_id", "comp_name");
        String[] whereArgs =
        {
            rid, component.getName()
        };
        Cursor cursor = null;
        try
        {
            cursor = getHolaDB().query("component", null, whereClause, whereArgs, null, null,
                    null);
            // getCount is checked before moveToFirst, so an empty result skips reading _id.
            if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
            {
                // If several rows share the robot and name, only the first one's _id is kept, so
                // only that row gets updated.
                mUpdateId = cursor.getInt(cursor.getColumnIndex("_id"));
                Print.d(TAG, "mUpdateId : " + mUpdateId);
                result = true;
            }
        }
        catch(Exception e)
        {
            Print.w(TAG, "queryComponent : DB Exception", e);
        }
        finally
        {
            if(cursor != null)
            {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * build cursor to Base Components
     */
    private BaseComponents buildComponents(Cursor cursor)
    {
        // The group fields come from the first row only. Rows from one query are treated as
        // sharing the same group id, type and versions.
        String rid = cursor.getString(cursor.getColumnIndex("robot_id"));
        int componentsId = cursor.getInt(cursor.getColumnIndex("comps_id"));
        String componentsType = cursor.getString(cursor.getColumnIndex("comps_type"));
        int verMajor = cursor.getInt(cursor.getColumnIndex("comps_ver_major"));
        int verMinor = cursor.getInt(cursor.getColumnIndex("comps_ver_minor"));
        BaseComponents components = getComponents(rid, verMajor, verMinor, componentsId,
                componentsType);
        // The cursor is already on the first row, so a do/while is needed. A plain while on
        // moveToNext would skip that row.
        do
        {
            String compName = cursor.getString(cursor.getColumnIndex("comp_name"));
            String compType = cursor.getString(cursor.getColumnIndex("comp_type"));
            String compValue = cursor.getString(cursor.getColumnIndex("comp_value"));
            String compControl = cursor.getString(cursor.getColumnIndex("comp_control"));
            String compDefinition = cursor.getString(cursor.getColumnIndex("comp_definition"));
            components.addComponent(getComponent(compName, compType, compValue, compControl,
                    compDefinition));
        }
        while(cursor.moveToNext());
        return components;
    }
    
    /**
     * build cursor to Components Map
     */
    private Map<String, BaseComponents> buildComponentsMap(Cursor cursor)
    {
        Map<String, BaseComponents> componentsMap = new HashMap<String, BaseComponents>();
        // Read once, because every row shares the robot_id used in the query filter.
        String rid = cursor.getString(cursor.getColumnIndex("robot_id"));
        do
        {
            int componentsId = cursor.getInt(cursor.getColumnIndex("comps_id"));
            String componentsType = cursor.getString(cursor.getColumnIndex("comps_type"));
            int verMajor = cursor.getInt(cursor.getColumnIndex("comps_ver_major"));
            int verMinor = cursor.getInt(cursor.getColumnIndex("comps_ver_minor"));
            String compName = cursor.getString(cursor.getColumnIndex("comp_name"));
            String compType = cursor.getString(cursor.getColumnIndex("comp_type"));
            String compValue = cursor.getString(cursor.getColumnIndex("comp_value"));
            String compControl = cursor.getString(cursor.getColumnIndex("comp_control"));
            String compDefinition = cursor.getString(cursor.getColumnIndex("comp_definition"));
            // Rows are grouped by comps_type, and each group takes its id and versions from the
            // first row of that type. For example, rows Camera/a, Camera/b and Light/c give two
            // entries, with Camera holding a and b.
            if(componentsMap.containsKey(componentsType))
            {
            	componentsMap.get(componentsType).addComponent(getComponent(compName, compType, compValue, compControl, compDefinition));
            }
            else
            {
            	BaseComponents components = getComponents(rid, verMajor, verMinor, componentsId,
                        componentsType);
            	components.addComponent(getComponent(compName, compType, compValue, compControl, compDefinition));
            	componentsMap.put(componentsType, components);
            }
        }
        while(cursor.moveToNext());
        return componentsMap;
        
    }

    /**
     * get Components from type
     */
    private BaseComponents getComponents(String rid, int verMajor, int verMinor, int componentsId,
            String componentsType)
    {
        BaseComponents components = null;
        // A null componentsType makes this switch throw a NullPointerException. Every type, known
        // or not, builds a CameraComponents.
        switch(componentsType)
        {
            case "Camera":
                components = new CameraComponents(rid, verMajor, verMinor, componentsId, componentsType);
                break;
            default:
            	components = new CameraComponents(rid, verMajor, verMinor, componentsId, componentsType);
        }
        return components;
    }

    /**
     * get Component from control type
     */
    public BaseComponent getComponent(String name, String type, String value, String control,
            String defination)
    {
        BaseComponent component = null;
        // A null control throws a NullPointerException from the switch. Any value other than
        // "Switch" builds a ButtonComponent.
        switch(control)
        {
            case "Switch":
                component = new SwitchComponent(name, type, value, control);
                break;
            case "Button":
                component = new ButtonComponent(name, type, value, control);
                break;
            default:
            	component = new ButtonComponent(name, type, value, control);
                break;
        }
        return component;
    }

    /**
     * fill content values from the components data and the component
     */
    private boolean setContentValues(String rid, int componentsId, String componentsType,
            int verMajor, int verMinor, ContentValues values, BaseComponent component)
    {
        boolean result = false;
        // Returns false without touching values when either argument is null. Otherwise every
        // column below is put and true is returned.
        if(values == null || component == null)
        {
            return result;
        }

        // These keys match the columns read back in buildComponents and buildComponentsMap.
        // comp_definition is not put, so an update leaves it as it was, and an insert leaves it to
        // the table's default.
        values.put("robot_id", rid);
        values.put("comps_id", componentsId);
        values.put("comps_type", componentsType);
        values.put("comps_ver_major", verMajor);
        values.put("comps_ver_minor", verMinor);
        values.put("comp_name", component.getName());
        // comp_type and comp_value come from the component's result object, not from the component
        // itself.
        values.put("comp_type", component.getComponentResult().getType());
        // The cast throws a ClassCastException if the result value is not a String. A null value
        // is stored as NULL.
        values.put("comp_value", (String) component.getComponentResult().getValue());
        values.put("comp_control", component.getControl());
        result = true;
        return result;
    }
}
