package beldetia.alchemist;

import beldetia.alchemist.utils.AlchemistBrowserLauncher;
import beldetia.alchemist.utils.AlchemistState;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;

/**
 * Controller for the Alchemist Dialog
 * 
 */
public abstract class AlchemistController implements PropertyChangeListener {

    /** Alchemist state */
    protected AlchemistState state = new AlchemistState();
    /** Reference to alchemist dialog */
    protected Alchemist alchemist = null;
    /** Pages of the Alchemist Dialog */
    private ArrayList<AlchemistPage> pages = new ArrayList<AlchemistPage>();
    /** Progress Labels of Alchemist Dialog */
    private List<AlchemistProgressLabel> progressLabelList = new ArrayList<AlchemistProgressLabel>();
    /** Current page step */
    private int step = 0;
    /** Target page step */
    private int targetStep = -1;
    /** Are the navigation controls enabled */
    private boolean enabled = true;

    /**
     * Alchemist Cancel Action
     */
    public final Action CANCEL_ACTION = new AbstractAction() {
        /** Serial Version UID */
        private static final long serialVersionUID = -4084341445234404483L;

        // Shows a yes/no confirmation; only on YES does it run cancelPressed, dispose the dialog
        // and end the whole JVM with status 0, so code after cancelPressed never gets a later
        // chance to run.
        public void actionPerformed(ActionEvent e) {
            int retValue = JOptionPane.showConfirmDialog(null, "Do you want to exit?", "Exit Confirmation",
                JOptionPane.YES_NO_OPTION);
            if (retValue == JOptionPane.YES_OPTION) {
                cancelPressed();
                alchemist.dispose();
                System.exit(0);
            }
        }
    };
    /**
     * Alchemist: Next Action
     */
    public final Action NEXT_ACTION = new AbstractAction() {
        /** Serial Version UID */
        private static final long serialVersionUID = -205821619711224492L;

        // Navigation is two-phase: the action only records targetStep and asks the current page to
        // leave, and the move itself happens in navigateToPage when the page fires its move-next
        // property.
        public void actionPerformed(ActionEvent e) {
            targetStep = step + 1;
            pages.get(step).performLeavePage();
        }
    };
    /**
     * Alchemist: Back Action
     */
    public final Action BACK_ACTION = new AbstractAction() {
        /** Serial Version UID */
        private static final long serialVersionUID = 7510970070606952320L;

        // Leaving last-page mode first lets the dialog show the normal page again before stepping
        // back.
        public void actionPerformed(ActionEvent e) {
            if (getAlchemist().isLastPageMode()) {
                getAlchemist().setLastPageMode(false);
            }
            targetStep = step - 1;
            pages.get(step).performLeavePage();
        }
    };
    /**
     * Alchemist: Done Action
     */
    public final Action DONE_ACTION = new AbstractAction() {
        /** Serial Version UID */
        private static final long serialVersionUID = -7601943579551124346L;

        // Re-enables only Back and Cancel, reversing part of what Finish disabled; Next and Finish
        // stay as they are.
        public void actionPerformed(ActionEvent e) {
            BACK_ACTION.setEnabled(true);
            CANCEL_ACTION.setEnabled(true);
        }
    };
    /**
     * Alchemist: Finish Action
     */
    public final Action FINISH_ACTION = new AbstractAction() {
        /** Serial Version UID */
        private static final long serialVersionUID = -984266476409252056L;

        // Locks Finish, Cancel and Back before finishPressed runs, so the user cannot start a
        // second finish or leave while it is in progress.
        public void actionPerformed(ActionEvent e) {
            FINISH_ACTION.setEnabled(false);
            CANCEL_ACTION.setEnabled(false);
            BACK_ACTION.setEnabled(false);
            getAlchemist().setLastPageMode(true);
            finishPressed();
        }
    };
    /**
     * Per Steps - Progress Action
     */
    public final Action PROGRESS_ACTION = new AbstractAction() {
        /** Serial Version UID */
        private static final long serialVersionUID = -984266476409252056L;

        // The event id carries the index of the clicked progress label, as given to each label in
        // addPage; the jump then walks one step at a time through navigateToPage.
        public void actionPerformed(ActionEvent e) {
            targetStep = e.getID();
            pages.get(step).performLeavePage();
        }
    };

    /**
     * Creates a new Alchemist Controller
     * 
     * @param windowTitle the title of the Alchemist dialog
     */
    public AlchemistController(String windowTitle) {
        this(windowTitle, null);
    }

    /**
     * Creates a new Alchemist Controller
     * 
     * @param windowTitle the title of the Alchemist dialog
     * @param rightPageBackground image on  background of the right page
     */
    public AlchemistController(String windowTitle, Image rightPageBackground) {
        // The dialog is created before the properties are loaded, and getPropertiesFile is already
        // called here, so subclass fields it depends on are not yet initialised during this
        // constructor.
        alchemist = new Alchemist(windowTitle, rightPageBackground, this);
        initializeProperties();
    }

    /**
     * Sets the banner image of the alchemist dialog
     * @param bas the banner to set
     */
    protected void setBanner(AlchemistBanner bas) {
        alchemist.setBanner(bas);
    }

    /** Initializes the pages */

    protected void initAlchemist() {
        // Needs at least one page added through addPage; with none, the get calls throw
        // IndexOutOfBoundsException.
        step = 0;
        progressLabelList.get(step).setState("active");
        pages.get(step).enterPage(state);
        alchemist.setPage(pages.get(step));
        alchemist.setProgressObjects(progressLabelList);
        setMoveEnabled();
    }

    /** Initialize the properties */
    protected void initializeProperties() {
        // A missing or unreadable properties file is ignored and the state keeps its defaults.
        if (getPropertiesFile() != null) {
            try {
                state.loadProperties(getPropertiesFile());
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    /** Save the properties */
    protected void saveProperties() {
        if (getPropertiesFile() != null) {
            // The current page is asked to leave first so its values can reach the state before it
            // is written; save failures are ignored.
            pages.get(step).performLeavePage();
            try {
                state.saveProperties(getPropertiesFile());
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    /**
     * Called when the Cancel Button is pressed
     */
    protected abstract void cancelPressed();

    /**
     * Called when the Finish Button is pressed
     */
    protected abstract void finishPressed();

    /**
     * Creates a new AlchemistPage and adds it to the controller
     * 
     * @param stepName name of the step
     * @param alchemistPage page to be added
     */
    protected final void addPage(String stepName, AlchemistPage alchemistPage) {
        // The controller listens to every page, so page events drive navigation and button state
        // in propertyChange.
        alchemistPage.getNotifier().addPropertyChangeListener(this);
        pages.add(alchemistPage);
        // The label index equals the page index because both lists grow together; PROGRESS_ACTION
        // relies on this.
        progressLabelList.add(new AlchemistProgressLabel(stepName, progressLabelList.size(), PROGRESS_ACTION));
    }

    /** Indicates if the current page is correct */
    private boolean isCurrentPageCorrect() {
        return pages.get(step).isCorrect();
    }

    /** Indicates if we have have a next page */
    private boolean hasNext() {
        boolean hasNext = false;
        // Disabled pages are skipped, so Next is offered only if some later page is enabled;
        // otherwise Finish takes its place.
        for (int i = step + 1; i < pages.size() && !hasNext; i++) {
            hasNext = pages.get(i).isPageEnabled();
        }
        return hasNext;
    }

    /** Gets the Alchemist Dialog */
    public Alchemist getAlchemist() {
        return alchemist;
    }

    /**
     * Sets if the move actions are enabled
     */
    private void setMoveEnabled() {
        NEXT_ACTION.setEnabled(isCurrentPageCorrect() && hasNext() && enabled);
        FINISH_ACTION.setEnabled(isCurrentPageCorrect() && !hasNext() && enabled);
        BACK_ACTION.setEnabled(step != 0 && enabled);
    }

    /**
     * Sets if the step can be enabled
     * 
     * @param step index of the step; only steps after the current one are changed
     * @param isValid whether the step is enabled
     */
    protected final void setStepEnabled(int step, boolean isValid) {
        // Only steps after the current one change, so a visited or current page is never disabled
        // under the user.
        if (step > this.step) {
            pages.get(step).setEnabled(isValid);
            progressLabelList.get(step).setState(
                isValid ? "normal" : "disabled");
        }
    }

    /**
     * Moves one enabled step toward targetStep per call. After the move, if the target is still
     * farther away and the new page allows it, performLeavePage is called again; when the page
     * fires move-next, this method runs again. A jump from 0 to 3 therefore passes 1 and 2 and
     * stops early at the first page that is incorrect or blocks Next.
     */
    private final void navigateToPage() {
        if (targetStep > step && NEXT_ACTION.isEnabled() && pages.get(step).isCorrect()) {
            progressLabelList.get(step).setState("done");
            pages.get(step).leavePage(state);
            step++;
            while (step < pages.size() - 1 && !pages.get(step).isPageEnabled()) {
                step++;
            }
            pages.get(step).enterPage(state);
            progressLabelList.get(step).setState("active");
            alchemist.setPage(pages.get(step));
            setMoveEnabled();
            if (step < targetStep && NEXT_ACTION.isEnabled() && pages.get(step).isCorrect()) {
                pages.get(step).performLeavePage();
            }
        } else if (targetStep < step && BACK_ACTION.isEnabled()) {
            progressLabelList.get(step).setState("normal");
            pages.get(step).leavePage(state);
            step--;
            while (step > 0 && !pages.get(step).isPageEnabled()) {
                step--;
            }
            pages.get(step).enterPage(state);
            progressLabelList.get(step).setState("active");
            alchemist.setPage(pages.get(step));
            setMoveEnabled();
            if (step > targetStep && BACK_ACTION.isEnabled()) {
                pages.get(step).performLeavePage();
            }
        }
    }

    /**
     * Handles the enable and move-next properties fired by the pages and
     * refreshes the move actions on any other change
     */
    public void propertyChange(PropertyChangeEvent e) {

        // The new value must be a Boolean; a null value would throw when it is unboxed.
        if (e.getPropertyName().equalsIgnoreCase("Alchemist_Enable")) {
            enabled = (Boolean)e.getNewValue();
            if (!enabled) {
                // Disabling turns off every action and greys every progress label; enabling
                // rebuilds the label states from the current step.
                CANCEL_ACTION.setEnabled(enabled);
                FINISH_ACTION.setEnabled(enabled);
                NEXT_ACTION.setEnabled(enabled);
                BACK_ACTION.setEnabled(enabled);
                for (int i = 0; i < progressLabelList.size(); i++) {
                    progressLabelList.get(i).setState("disabled");
                }
            } else {
                CANCEL_ACTION.setEnabled(true);
                for (int i = 0; i < progressLabelList.size(); i++) {
                    if (i < step) {
                        progressLabelList.get(i).setState("done");

                    } else if (i == step) {
                        progressLabelList.get(i).setState("active");
                    } else {
                        progressLabelList.get(i).setState("normal");
                    }
                }
                setMoveEnabled();
            }

        } else if (e.getPropertyName()
                    .equalsIgnoreCase("AlchemistPage_MoveNext")) {
            navigateToPage();
        } else if (enabled) {
            setMoveEnabled();
        }

    }

    public abstract File getPropertiesFile();

    public abstract String getHelpURL();

    protected void popupHelpInBrowser() {
        AlchemistBrowserLauncher.launchBrowser(getHelpURL());
    }
}
