/*
 * Drives the search field's drop-down. On focus gain it selects the field text, starts a
 * background thread that drains every provider's targets into a shared list, and schedules the
 * popup to show after 200 ms; on focus loss the list is cleared. updateListData keeps targets
 * whose path contains every space-separated token of the field, ignoring case. Accepting an item
 * opens it and, with Shift or Alt held, also copies its display text to the clipboard. Every
 * access to the targets list, from the indexer thread or the event thread, is synchronized on the
 * list itself.
 */
package se.dradedex.component.search;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import net.milenix.UsageCounters;

import se.dradedex.component.JWorkFlow;
import se.dradedex.component.JWorkFlowStep;
import se.dradedex.component.MenuBasedAutoCompleter;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.MileNixUtilities;
import se.dradedex.milenix.Msg;

/**
 * An auto completer for the search widget, using different providers as input.
 *
 */
public class SearchSupport extends MenuBasedAutoCompleter<Target>
{

    /**
     * Key counted in UsageCounters each time an item is accepted.
     */
    public static final String USAGE_KEY = "searchSupport";

    /**
     * Builds a single-step, non-repeating, animated work flow on the component and installs it on
     * the component's window; UITarget.open calls this on the opened component.
     */
    static void animate(JComponent comp)
    {

        //Animate selected item in component.
        JWorkFlow workFlow = new JWorkFlow(comp);
        workFlow.addStep(new JWorkFlowStep(0, comp));
        workFlow.install(SwingUtilities.getWindowAncestor(comp));
        workFlow.setRepeat(false);
        workFlow.setAnimate(true);
    }
    /**
     * Order here is the order in which targets are concatenated; getProviders returns this live
     * list and setProviders replaces it.
     */
    private List<TargetProvider> providers = new ArrayList<>();
    private final List<Target> targets = new ArrayList<>();
    /**
     * Replaced with a fresh zero counter at the start of each indexing run.
     */
    private AtomicLong counter;
    /**
     * Holds the most recently started indexing thread; a new one starts on every focus gain.
     */
    Thread targetAdder;

    public SearchSupport(JTextComponent textComp, TargetProvider... providers)
    {
        super(textComp);
        this.providers.addAll(Arrays.asList(providers));
        textComp.addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusGained(FocusEvent e)
            {
                textComp.selectAll();
                addTargets();
                // The popup is shown after 200 ms on the event thread, by which time the indexer
                // may already have added targets.
                MileNixUtilities.schedule(() ->
                {
                    SwingUtilities.invokeLater(() -> showPopup());
                }, 200, TimeUnit.MILLISECONDS);
            }

            @Override
            public void focusLost(FocusEvent e)
            {
                synchronized (targets)
                {
                    // Clearing on focus loss means each focus gain rebuilds the list from the
                    // providers.
                    targets.clear();
                }
            }
        });
    }

    public void addProvider(TargetProvider provider)
    {
        providers.add(provider);
    }

    public void removeProvider(TargetProvider provider)
    {
        providers.remove(provider);
    }

    public List<TargetProvider> getProviders()
    {
        return providers;
    }

    public void setProviders(List<TargetProvider> providers)
    {
        this.providers = providers;
    }

    private void addTargets()
    {
        MileNixFrame window = MileNixContext.getInstance().getFrame();
        targetAdder = new Thread(() ->
        {
            // Requires at least one provider: with an empty list, get(0) throws inside the indexer
            // thread.
            Stream<Target> targetStream = providers.get(0).getTargets();
            for (int i = 1; i < providers.size(); i++)
            {
                targetStream = Stream.concat(targetStream, providers.get(i).getTargets());
            }
            counter = new AtomicLong(0);
            // The property parses as 1.8 on older runtimes and as 11 on newer ones, so takeWhile
            // is only used where the stream API has it.
            float javaSpec = Float.parseFloat(System.getProperty("java.specification.version"));
            if (javaSpec >= 9f)
            {
                // Stops pulling further targets once the field is no longer showing or has lost
                // focus.
                targetStream = targetStream.takeWhile(t -> textComp.isShowing() && textComp.hasFocus());
            }
            synchronized (targets)
            {
                // Each run starts from an empty list, so targets from an earlier run are not kept.
                targets.clear();
            }
            AtomicLong lastTime = new AtomicLong(System.currentTimeMillis());
            try
            {
                window.progressSpinner.workStarted();
                targetStream
                        .peek((t) ->
                        {
                            // Every 1000th target writes the running count to the status bar.
                            if (counter.incrementAndGet() % 1000 == 0)
                            {
                                window.statusBar.setText(Msg.get("search.indexing", counter));
                            }
                            // At most about once a second: with fewer than 5 visible rows the
                            // popup is shown again on the event thread if it is already up,
                            // otherwise the list is refiltered here.
                            if (System.currentTimeMillis() - lastTime.get() > 1000)
                            {
                                if (list.getVisibleRowCount() < 5)
                                {
                                    SwingUtilities.invokeLater(() ->
                                    {
                                        if (popup.isShowing())
                                        {
                                            showPopup();
                                        }
                                    });
                                }
                                else
                                {
                                    updateListData();
                                }
                                lastTime.set(System.currentTimeMillis());
                            }
                        })
                        .forEach((t) ->
                        {
                            synchronized (targets)
                            {
                                targets.add(t);
                            }
                        });
                // One last refresh after the stream is drained, so targets added since the last
                // timed update appear.
                SwingUtilities.invokeLater(() ->
                {
                    if (popup.isShowing())
                    {
                        showPopup();
                    }
                });
            }
            finally
            {
                // Runs even if a provider throws, so the spinner is always released and the status
                // text cleared.
                window.progressSpinner.workDone();
                window.statusBar.setText("");
            }
        }, "Search indexer");
        targetAdder.start();

    }

    @Override
    protected boolean updateListData()
    {
        // For "foo bar" the tokens are "foo" and "bar", and a path "Projects - Bar Foo" matches
        // because each token appears once lower-cased, in any order; doubled spaces yield an empty
        // token, which every path contains.
        String search = textComp.getText()
                .toLowerCase();
        String[] tokens = search.split(" ");
        // One character or less shows an empty list rather than matching almost everything.
        if (search.length() > 1)
        {
            // The previous selection index is restored after the data is replaced.
            int selIndex = list.getSelectedIndex();
            synchronized (targets)
            {
                Target[] listData = targets.stream()
                        .filter((p) ->
                        {
                            String lcPath = p.getPath()
                                    .toLowerCase();
                            for (String token : tokens)
                            {
                                if (!lcPath.contains(token))
                                {
                                    return false;
                                }
                            }
                            return true;
                        })
                        .toArray(Target[]::new);
                list.setListData(listData);
                list.setSelectedIndex(selIndex);
            }
        }
        else
        {
            list.setListData(new Target[0]);
        }
        // Always reports true, in both the filtered and the empty case.
        return true;
    }

    @Override
    protected void acceptedListItem(InputEvent ie, Target selected)
    {
        UsageCounters.increase(USAGE_KEY);
        selected.open(ie);
        textComp.selectAll();
        // With Shift or Alt held, the display text (toString, not the filter path) goes to the
        // system clipboard after the target is opened.
        if ((ie.getModifiersEx() & (InputEvent.SHIFT_DOWN_MASK | InputEvent.ALT_DOWN_MASK)) != 0)
        {
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            clipboard.setContents(new StringSelection(selected.toString()), null);
        }
    }
}
