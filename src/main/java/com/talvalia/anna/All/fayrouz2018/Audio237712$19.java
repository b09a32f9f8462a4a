package com.talvalia.anna.All.fayrouz2018;

import android.widget.Toast;

final class Audio237712$19 implements Runnable {
	final Audio237712 this$0;

			Audio237712$19(Audio237712 this$0) {
				this.this$0 = this$0;
			}

			@Override
			public final void run() {
				this$0.removeDialog(3);
				Toast.makeText(this$0, R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
			}
		};
