package landanix.core.bnd.client.s3design;

import java.util.TimerTask;

import org.apache.http.client.methods.HttpPost;

// timer task that aborts a pending HttpPost request when it fires
class PostAbortTask extends TimerTask
{
    final AndroidS3Conf owner;
    final HttpPost postRequest;
    
    PostAbortTask(AndroidS3Conf owner, HttpPost post)
    {
        super();
        this.owner = owner;
        this.postRequest = post;
    }

    @Override
    public void run()
    {
        // A null request is ignored, so the task can be scheduled before a post exists and then
        // fire harmlessly.
        if(this.postRequest!=null) {
            this.postRequest.abort();
        }

    }

}
