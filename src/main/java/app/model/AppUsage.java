/*
 * Carries an app's name and package name as read from the app_t table; the constructor keeps only
 * these two values.
 */
package app.model;

/******************************************
 ************* * 类  名：AppUsage
 ************* *****************************************/
public class AppUsage {

    public AppUsage(int pId, String pName, String pPackage, int pType,
                    String pStartTime, String pEndTime){
        name = pName;
        packageName = pPackage;
    }

    public String name;     //应用名称
    public String packageName;  //包名
}
