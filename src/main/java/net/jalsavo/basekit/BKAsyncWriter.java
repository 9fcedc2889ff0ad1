/*
 * Queues writes of dictionaries, lists and strings to files on one shared operation queue, so
 * callers do not wait on the write; the single instance is created once through DispatchOnce.
 */
package net.jalsavo.basekit;

import java.util.ArrayList;
import java.util.HashMap;

public class BKAsyncWriter
{
    private NSOperationQueue mQueue;
    private static BKAsyncWriter sSharedWriter;
    private static DispatchOnce sSharedWriterOnce = new DispatchOnce();

    private void writeObjectToFile(Object object, String filePath)
    {
        // Chooses the writer by runtime type; an object of any other type is dropped without
        // writing.
        if (object instanceof HashMap)
        {
            NSDictionary.writeToFile((HashMap<String, Object>)object, filePath, true);
        }
        else if (object instanceof ArrayList)
        {
            NSArray.writeToFile((ArrayList<Object>)object, filePath, true);
        }
        else if (object instanceof String)
        {
            NSString.writeToFile((String)object, filePath, true);
        }
    }

    public void writeToFileWithObject(final String filePath, final Object object)
    {
        // The object is captured by reference, so changes made to it before the queued operation
        // runs can end up in the file.
        Runnable op = new Runnable()
        {
            public void run()
            {
                writeObjectToFile(object, filePath);
            }
        };
        this.mQueue.addOperation(op);
    }

    private BKAsyncWriter()
    {
        this.mQueue = new NSOperationQueue();
    }

    public static BKAsyncWriter getSharedWriter()
    {
        // DispatchOnce runs the creation block once, so every call returns the same writer and
        // queue.
        BKAsyncWriter.sSharedWriterOnce.dispatchOnce(new RunBlock()
        {
            public void run(Object o)
            {
                BKAsyncWriter.sSharedWriter = new BKAsyncWriter();
            }
        });
        return BKAsyncWriter.sSharedWriter;
    }
}
