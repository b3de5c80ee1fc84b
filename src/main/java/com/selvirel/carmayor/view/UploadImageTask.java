/*
 * Uploads the photos chosen in PerfectDataFragment, read from the image views' path tags, as one
 * multipart POST, then hands the resulting image list to the fragment's submitData. The list keeps
 * the shop photos first and the licence last, the order that submitData depends on. A null result
 * means failure, so a toast is shown and the progress overlay is hidden.
 */
package com.selvirel.carmayor.view;

import android.os.AsyncTask;
import android.view.View;

import com.selvirel.carmayor.App;
import com.selvirel.carmayor.log.Log;
import com.selvirel.carmayor.model.ImageModel;
import com.selvirel.carmayor.model.User;
import com.selvirel.carmayor.service.CarmayorSite;
import com.selvirel.carmayor.util.T;
import com.selvirel.carmayorb.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONArray;
import org.json.JSONObject;

class UploadImageTask extends AsyncTask<Void, String, List<ImageModel>> {

	/**
	 * Running count of the bytes written to the request body; it is reported through
	 * publishProgress.
	 */
	int mUploadLength;
	final PerfectDataFragment fragment;
	private View progressContainer;

	UploadImageTask(PerfectDataFragment fragment) {

		this.fragment = fragment;
		progressContainer = (View) fragment.findViewById(R.id.progressContainer);
	}

	@Override
	protected void onPreExecute() {
		progressContainer.setVisibility(View.VISIBLE);
	}

	@Override
	protected List<ImageModel> doInBackground(Void... params) {
		HttpClient client = null;
		HttpPost request = null;
		BufferedReader responseBufferedReader = null;
		try {
			String img1 = (String) fragment.mImgAddress1.getTag();
			String img2 = (String) fragment.mImgAddress2.getTag();
			String img3 = (String) fragment.mImgAddress3.getTag();
			String imgLicense = (String) fragment.mImgLicense.getTag();

			// 只上传已添加的图片；营业执照必有，且在最后
			List<ImageModel> images = new ArrayList<>(4);
			for (String img : new String[] { img1, img2, img3, imgLicense }) {
				if (img != null) {
					images.add(new ImageModel(img));
				}
			}

			// counts the bytes written so upload progress can be published
			MultipartEntity entity = new MultipartEntity() {

				public void writeTo(final OutputStream outstream) throws IOException {
					BufferedOutputStream os = new BufferedOutputStream(outstream) {

						public synchronized void write(byte[] buffer, int offset, int length) throws IOException {
							// Progress is published when the internal buffer is full, just before
							// this write makes it flush, which gives about one report per buffer
							// of data.
							if (this.count >= this.buf.length) {
								publishProgress("update_progress", String.valueOf(mUploadLength));
							}
							mUploadLength += length;
							super.write(buffer, offset, length);
						}

						@Override
						public synchronized void write(int oneByte) throws IOException {
							super.write(oneByte);
							mUploadLength++;
						}
					};
					super.writeTo(os);
					publishProgress("update_progress", String.valueOf(mUploadLength));
					os.flush();
					os.close();
				}
			};

			User user = App.getInstance().getUserService().getCurrentUser();

			JSONArray md5 = new JSONArray();

			// Only images whose mImgId is -1 get a part, named file plus their list index, and
			// their md5 goes into the md5s array in the same order.
			for (int index = 0; index < images.size(); index++) {
				ImageModel image = images.get(index);
				if (-1 == image.mImgId) {
					md5.put(image.mImgMd5);
					File file = new File(image.mImgUrl);
					entity.addPart("file" + index, new FileBody(file));
				}
			}
			String url = CarmayorSite.generateRequestUrl(CarmayorSite.Site + "common/other/UploadImage.hoyip?behavior=uploadimage",
					new String[] { "userid", user.mUserID, "tokenid", user.mTokenID, "md5s",
					md5.toString() });

			client = CarmayorSite.getInstance().getHttpClient();
			request = new HttpPost(url);
			request.setEntity(entity);

			HttpResponse response = client.execute(request);
			StringBuffer sb = new StringBuffer();
			responseBufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), Charset.forName("utf-8")));
			while (true) {
				String line = responseBufferedReader.readLine();
				if (line == null) {
					break;
				}
				sb.append(line);
			}
			String json = sb.toString();

			JSONObject object = new JSONObject(json);
			int status = object.optInt("status");
			// Each returned entry fills the first image still at -1, so entries must come back in
			// upload order; if the status is not 1, the list is still returned with its ids
			// unchanged.
			if (1 == status) {
				JSONArray arr = object.getJSONArray("data");
				for (int i = 0; i < arr.length(); i++) {
					JSONObject sub = arr.getJSONObject(i);
					for (int index = 0; index < images.size(); index++) {
						ImageModel image = images.get(index);
						if (-1 == image.mImgId) {
							image.mImgId = sub.optInt("id");
							image.mImgUrl = sub.optString("url");
							break;
						}
					}
				}
			}
			return images;
		} catch (Exception e) {
			Log.e("", e);
		} finally {
			try {
				if (responseBufferedReader != null) {
					responseBufferedReader.close();
				}
			} catch (IOException e) {
			}
			// Aborting releases the connection whether the request succeeded or failed.
			if (request != null) {
				request.abort();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(List<ImageModel> images) {
		try {
			// Null is returned only after an exception, and then no form is sent.
			if (images == null) {
				T.showShort(fragment.getActivity(), "上传失败");
				progressContainer.setVisibility(View.GONE);
			} else {
				fragment.submitData(images);
			}
		} catch (Exception e) {
			Log.e("", e);
			progressContainer.setVisibility(View.GONE);
		}
	}
}
