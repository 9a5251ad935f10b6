/*
 * Asks for the password of the branch named in the "cbranch" extra and hands it back to the caller
 * as an activity result. onCreate shows the prompt and opens the soft keyboard. loginOnClick warns
 * about an empty entry and keeps the screen open. Otherwise it returns RESULT_OK with the text
 * under "password" and finishes.
 */
package hk.obvotix.yyproperty;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

// 管理員登入，輸入密碼後回傳

public class AdminLogin extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		String message = "";
		if (bundle != null) {
			// With no extras the prompt shows an empty name. A missing key gives null, which
			// string concatenation prints as "null".
			message = bundle.getString("cbranch");
		}
		setContentView(R.layout.adminlogin);
		TextView messageView = findViewById(R.id.message);
		messageView.setText("請輸入「" + message + "」密碼");

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
	
	public void loginOnClick (View view) {
		EditText passwordEditText = findViewById(R.id.editTextPassword);
		String password = passwordEditText.getText().toString();
		// An empty entry only shows a dialog; no result is set and the activity stays open.
		if (password.length() == 0) {
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle("管理員登入");
		    builder.setMessage("請輸入密碼");
		    builder.setPositiveButton("確定", null);
		    builder.create().show();
		
		} else {
			Intent i = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("password", password);
			i.putExtras(bundle);
			setResult(RESULT_OK, i);
			finish();
		}
	}
}
