/*
 * Fetches one page of the recommended-app list, always with category "3", as a signed POST. This
 * class registers no listener of its own; it passes itself to post.
 */
package com.lorritix.piano.request;

import com.lorritix.piano.http.BaseRequest;
import com.lorritix.piano.util.SignUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class AppRecommendQueryRequest extends BaseRequest {

    public void getAppRecommendList(int pageIndex, int pageSize){

        Map<String, String> paramMap = new HashMap<>();
        long timeStamp = Calendar.getInstance().getTimeInMillis() / 1000;
        paramMap.put("category", "3");
        paramMap.put("pageindex", "" + pageIndex);
        paramMap.put("pagesize", "" + pageSize);
        paramMap.put("fun", "GetAppRecommendList");

        paramMap.put("time", "" + timeStamp);
        // Signing comes after all other puts, so pageindex, pagesize and time are in the map that
        // SignUtil receives.
        paramMap.put("sign", SignUtil.sign(paramMap));

        this.post("http://api.pianoservice.example/v1/Syshelp/GetAppRecommendList", paramMap, this);
    }
}
