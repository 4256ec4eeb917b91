/*
 * Plain holder for one device session: a row id, device name, device code, and a vip level with
 * its vipTime text, all set by the constructor and public for direct change.
 */
package app.model;

/******************************************
 ************* * 类  名：AppSession
 ************* *****************************************/
public class AppSession {

    public AppSession(int id, String name, String imei, int vip, String vipTime) {
        this.id = id;
        this.name = name;
        this.imei = imei;
        this.vip = vip;
        this.vipTime = vipTime;
    }

    public int id;
    public String name;     //设备名称
    public String imei;  //设备码
    public int vip;
    public String vipTime;
}
