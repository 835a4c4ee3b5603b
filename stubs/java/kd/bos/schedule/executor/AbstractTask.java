// Stand-in for the platform's scheduled-task base class.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    protected String taskId;

    public abstract void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException;

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
}
