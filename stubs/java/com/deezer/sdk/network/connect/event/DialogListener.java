package com.deezer.sdk.network.connect.event;

import android.os.Bundle;

/** Stand-in for the Deezer SDK's listener of the sign-in dialog (see DeezerConnect). */
public interface DialogListener {

	void onComplete(Bundle values);

	void onCancel();

	void onException(Exception e);
}
