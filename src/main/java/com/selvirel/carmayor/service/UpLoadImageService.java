/*
 * Uploads one image file to the server as a multipart POST and reports the stored image's id and
 * URL. The multipart entity is subclassed so that, while the HTTP client writes the body, a
 * wrapping buffered stream counts the bytes and posts progress values from the background thread.
 * The response JSON is parsed in onPostExecute on the UI thread. On status 1, the first entry of
 * its data array becomes an ImageModel sent through fire.
 */
package com.selvirel.carmayor.service;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.selvirel.carmayor.App;
import com.selvirel.carmayor.log.Log;
import com.selvirel.carmayor.model.ImageModel;
import com.selvirel.carmayor.model.User;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class UpLoadImageService extends BaseService {
    /** 上传图片
     *
     * @param filepath   文件路径
     */
    public void asyncUpLoadImage(final String filepath) {
        new AsyncTask<Void, String, String>() {
            // Running byte count for this task, updated by the stream wrapper on the background
            // thread. It includes multipart headers and boundaries, not just the file's bytes.
            int mUploadLength;
            @Override
            protected String doInBackground(Void... voids) {
                String result = null;
                MultipartEntity entity;
                try {
                    entity = new MultipartEntity() {
                        @Override
                        public void writeTo(OutputStream outstream) throws IOException {

                            // counts written bytes and reports progress whenever the buffer is full
                            BufferedOutputStream os = new BufferedOutputStream(outstream) {

                                @Override
                                public synchronized void write(byte[] buffer, int offset, int length) throws IOException {
                                    // When the internal buffer is full, the total so far is
                                    // published before this chunk is counted; e.g. with a total of
                                    // 8192, a 4096-byte write publishes "8192" and leaves the
                                    // total at 12288.
                                    if(count>=buf.length){
                                        publishProgress("update_progress",String.valueOf(mUploadLength));
                                    }
                                    mUploadLength = mUploadLength + length;
                                    super.write(buffer, offset, length);
                                }

                                @Override
                                public synchronized void write(int oneByte) throws IOException {
                                    super.write(oneByte);
                                    mUploadLength = mUploadLength + 1;
                                }
                            };
                            // super.writeTo produces the multipart body into the counting stream;
                            // the final publish then reports the complete total.
                            super.writeTo(os);
                            publishProgress("update_progress",String.valueOf(mUploadLength));
                            // flush pushes bytes still held in the buffer to the connection's
                            // stream, and closing the wrapper also closes that stream.
                            os.flush();
                            os.close();
                        }
                    };
                    // An empty path or a missing file adds no part, so the request is still posted
                    // with an empty entity.
                    if (!TextUtils.isEmpty(filepath)) {
                        File file = new File(filepath);

                        if (file.exists()) {
                            entity.addPart("file", new FileBody(file));
                        }
                    }
                    User user = App.getInstance().getUserService().getCurrentUser();
                    String url = CarmayorSite.generateRequestUrl(CarmayorSite.Site + "common/other/UploadImage.hoyip?behavior=uploadimage", new String[]{
                            "userid", user.mUserID, "tokenid", user.mTokenID});
                    HttpClient httpClient = CarmayorSite.getInstance().getHttpClient();
                    // Forces HTTP/1.1 on the client's parameters before the POST is executed.
                    httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
                    HttpPost request = new HttpPost(url);
                    request.setEntity(entity);
                    HttpResponse response = httpClient.execute(request);
                    result = EntityUtils.toString(response.getEntity());
                } catch (Exception e) {
                    Log.e("", e);
                    android.util.Log.i("message", "出错了" + e.toString());
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int status = jsonObject.optInt("status");
                    switch (status) {
                        case 1: {
                            android.util.Log.i("message","上传成功");
                            // Only the first element of the data array is read; its integer id and
                            // url fill the ImageModel.
                            JSONObject imageJson = jsonObject.optJSONArray("data").optJSONObject(0);

                            ImageModel imageModel = new ImageModel();
                            imageModel.mImgId = imageJson.optInt("id");
                            imageModel.mImgUrl = imageJson.optString("url");
                            fire("UpLoadImage", imageModel);
                            break;
                        }
                        default:
                            handleOtherStatus(status, jsonObject);
                            break;
                    }
                } catch (Exception e) {
                    Log.e("", e);
                    android.util.Log.i("message", "出错了" + e.toString());
                    fire("Pro_Error", "");
                }

            }
        }.execute();
    }
}
