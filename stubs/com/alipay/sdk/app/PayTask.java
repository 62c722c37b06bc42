// Stand-in for the Alipay SDK, a billing service that is not rebuilt here: it answers unpaid.
// The order info of an H5 pay URL is its query; h5Pay always returns result code 6001 (the user
// left the payment) and no return URL.
package com.alipay.sdk.app;

import android.app.Activity;
import android.net.Uri;

import com.alipay.sdk.util.H5PayResultModel;

public class PayTask {
    private static final String RESULT_UNPAID = "6001";

    public PayTask(Activity activity) {
    }

    public String fetchOrderInfoFromH5PayUrl(String url) {
        return Uri.parse(url).getQuery();
    }

    public H5PayResultModel h5Pay(String orderInfo, boolean showLoading) {
        return new H5PayResultModel(RESULT_UNPAID, null);
    }
}
