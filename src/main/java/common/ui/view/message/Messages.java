package common.ui.view.message;

import android.content.Context;
import android.widget.Toast;

public class Messages {
    //显示提示，length为Toast的时长
    public static void show(Context context, String text, int length) {
        Toast.makeText(context, text, length).show();
    }
}
