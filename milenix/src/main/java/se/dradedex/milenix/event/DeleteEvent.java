/*
 * Reports deletion progress as a file number out of a file total, with both byte fields set to
 * zero.
 */
package se.dradedex.milenix.event;

public class DeleteEvent extends UploadEvent
{

    public int fileNum;
    public int fileSum;

    public DeleteEvent(Object source, String directory, String msg,
            int fileNum, int fileSum)
    {
        super(source, directory, msg, (long) 0, (long) 0);
        this.fileNum = fileNum;
        this.fileSum = fileSum;
    }
}
