/*
 * Handles the server's reply to one photo upload, keeping the client, step index and report uuid
 * so every outcome is tied to that step. Network failures, non-2xx replies, unparsable JSON and
 * any status other than received go to showUploadError; received posts a PhotoReceivedNotifier to
 * the main thread.
 */
package app.photo;

import java.io.IOException;

import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class PhotoUploadCallback implements Callback {

    final PhotoReportClient client;
    final int index;
    final String uuid;

    PhotoUploadCallback(PhotoReportClient client, int index, String uuid) {
        this.client = client;
        this.index = index;
        this.uuid = uuid;
    }

    @Override
    public void onFailure(Call call, IOException e) {
       client.showUploadError(index, e.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // The body is read before the success check, so it is consumed on every path; an
        // IOException here is thrown from onResponse instead of reaching showUploadError.
        final String responseMessage = response.body().string();
        if (!response.isSuccessful()) {
            // With no reason phrase the status code is shown, so a 500 reply reads as the prefix
            // followed by 500.
            client.showUploadError(index, response.message() == null ?
                    "Ответ сервера: " + String.valueOf(response.code()) : response.message());
            return;
        }
        else {
            String status = null;
            try {
                JSONObject respBody = new JSONObject(responseMessage);
                status = respBody.getString("status");
            } catch (Exception e) {
                client.showUploadError(index, e.getMessage());
                return;
            }
            if(status == null) {
                client.showUploadError(index, "Неожиданный ответ сервера");
                return;
            }
            else if(status.equals("received")) {
                // notify the fragment on the main thread
                client.getMainHandler().post(new PhotoReceivedNotifier(this));
            }
            else {
                client.showUploadError(index, "Неожиданный ответ сервера");
                return;
            }
        }
    }

}
