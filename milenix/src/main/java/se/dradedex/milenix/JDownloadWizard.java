/*
 * A download wizard that reuses the publish wizard's two-step flow of choosing an account and then
 * an album. It replaces the last step with one that has its own header and a download button in
 * place of publish.
 */
package se.dradedex.milenix;

import javax.swing.Action;

import se.dradedex.util.Platform;

/**
 * Dialog to choose an account and download an album.
 *
 */
public class JDownloadWizard extends JPublishWizard
{
    public JDownloadWizard(MileNixContext context)
    {
        super(context, Msg.get("ui.importPublishedAlbum"));
    }

    @Override
    protected void addSteps()
    {
        // Both step fields are assigned before addStep, so inherited code that uses accountsStep
        // and publishStep finds these instances.
        accountsStep = new AccountsStep();
        publishStep = new DownloadStep();

        addStep(accountsStep);
        addStep(publishStep);
    }

    class DownloadStep extends PublishStep
    {
        @Override
        public String getHeader()
        {
            return Msg.get("ui.selectAlbumToDownload");
        }

        @Override
        public Action[] getActions()
        {
            // Exchange position if on a Mac
            if (Platform.isMac())
            {
                return new Action[] { cancelAction, backAction, downloadAction };
            }
            else
            {
                return new Action[] { backAction, downloadAction, cancelAction };
            }
        }

        @Override
        public Action getDefaultAction()
        {
            return downloadAction;
        }
    }
}
