package app.photo;

// Runnable that tells the fragment the photo has been uploaded
class PhotoReceivedNotifier implements Runnable {

    final PhotoUploadCallback uploadCallback;

    PhotoReceivedNotifier(PhotoUploadCallback uploadCallback) {
        this.uploadCallback = uploadCallback;
    }

    /**
     * Runs on the main thread via the client's handler; passes uuid and step index.
     */
    @Override
    public void run() {

        this.uploadCallback.client.getFragment().onImageUploaded(
                this.uploadCallback.uuid, this.uploadCallback.index);
    }

}
