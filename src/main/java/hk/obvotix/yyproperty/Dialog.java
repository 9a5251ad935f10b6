/*
 * Shows a fixed connection-failed alert with one OK button, building and showing it inside a
 * Runnable posted to the activity's UI thread.
 */
package hk.obvotix.yyproperty;

import android.app.Activity;
import android.app.AlertDialog;

public class Dialog {

	// 可由背景執行緒呼叫，對話框在UI 執行緒顯示
	public static void connectionFailed(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("連線失敗");
				builder.setMessage("未能連接伺服器，請檢查網絡後再試。");
				builder.setPositiveButton("確定", null);
				builder.create().show();
			}
		});
	}
}
