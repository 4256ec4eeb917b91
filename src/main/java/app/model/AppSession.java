package app.model;

/******************************************
 ************* * 类  名：AppSession
 ************* *****************************************/
public class AppSession {

    public AppSession(int accountId, String appName, String packageName, int type, String nowTime) {
        id = accountId;
        name = appName;
        this.packageName = packageName;
        this.type = type;
        time = nowTime;
    }

    public int id;
    public String name;     //应用名称
    public String packageName;  //包名
    public int type;
    public String time;
}
