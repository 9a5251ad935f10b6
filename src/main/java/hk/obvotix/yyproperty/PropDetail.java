package hk.obvotix.yyproperty;

import android.os.Bundle;

public class PropDetail extends ABActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.propdetail);
	}
}
