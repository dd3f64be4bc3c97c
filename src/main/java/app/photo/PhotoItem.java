/*
 * Pairs a photo file and optional caption with an upload state holding a loading flag and status
 * text.
 */
package app.photo;

import java.io.File;

public class PhotoItem
{
    public String caption = null;
    public File file;
    public UploadState state = null;
    public class UploadState
    {
        public boolean loading = false;
        public String statusText = null;
    }

    public PhotoItem(File _file)
    {
        file = _file;
        state = new UploadState();
    }
}
