/*
 * Holds an app's display label; of the constructor arguments only pLabel is kept.
 */
package app.model;

/******************************************
 ************* * 类  名：AppInfo
 ************* *****************************************/
public class AppInfo {

    public AppInfo(int pId, String pName, String pPackage, String pType,
                     String pLabel){
        label = pLabel;
    }

    public String label;    //应用标签
}
