/*
 * Plain record of one stored run: its row id, name and runtime text, as read from app_recoder_t.
 */
package app.model;

/******************************************
 ************* * 类  名：AppRecord
 ************* *****************************************/
public class AppRecord {

    public AppRecord(int pId, String pPackage, String pName,
                    String pRuntime){
        id = pId;
        name = pName;
        runtime = pRuntime;
    }

    public int id;
    public String name;
    public String runtime;
    /**
     * Not set by the constructor, so it stays 0 until assigned directly.
     */
    public long timestamp;
}
