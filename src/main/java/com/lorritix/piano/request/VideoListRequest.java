/*
 * Queries one page of recorded videos by keyword with a signed POST, optionally narrowed to one
 * file type.
 */
package com.lorritix.piano.request;

import com.lorritix.piano.http.BaseRequest;
import com.lorritix.piano.util.SignUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class VideoListRequest extends BaseRequest {

    /**
     *
     * @param keyWord
     * @param pageIndex
     * @param pageSize
     * @param fileType 为1或2时按文件类型筛选
     */
    public void getVideoList(String keyWord, int pageIndex, int pageSize,  int fileType){

        Map<String, String> paramMap = new HashMap<>();
        long timeStamp = Calendar.getInstance().getTimeInMillis() / 1000;

        paramMap.put("time", "" + timeStamp);
        paramMap.put("queryby", keyWord);
        paramMap.put("fun", "IndexList");
        // Only fileType 1 or 2 adds filetype. Any other value, for example 0, leaves the key out
        // so no type filter is sent.
        if(fileType == 1){
            paramMap.put("filetype", "1");
        }else if(fileType == 2){
            paramMap.put("filetype", "2");
        }
        paramMap.put("pageindex", "" + pageIndex);
        paramMap.put("pagesize", "" + pageSize);
        // Computed after filetype is decided, so the signature input includes filetype only when
        // it was added.
        paramMap.put("sign", SignUtil.sign(paramMap));
        this.post("http://api.pianoservice.example/v1/RecordVideo/IndexList", paramMap, this);
    }
}
