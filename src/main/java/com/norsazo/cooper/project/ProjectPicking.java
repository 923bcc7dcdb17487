package com.norsazo.cooper.project;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Provides an interface for fragments that have picked an Project by id.
 */
public class ProjectPicking {

    /**
     * Static helpers only; no instances.
     */
    private ProjectPicking() {
    }

    /**
     * This method is to be called by fragments when they pick the project with the ID.
     *
     * This method will inspect the current activity to check if it implements
     * the correct interface, and then notify the activity.
     *
     * @param reqCode The code that is relevant to the fragment that picked
     * @param projectId The ID of the picked project
     */
    public static void onFragmentFinishedWithProjectId(Fragment sender, int senderReqCode, int reqCode, long projectId) {
        // Does nothing when the activity is absent or not a ProjectPickingListener.
        FragmentActivity fragmentActivity = sender.getActivity();
        if (fragmentActivity instanceof ProjectPickingListener) {
            ProjectPickingListener activity = (ProjectPickingListener) fragmentActivity;
            activity.onFragmentFinishedWithProjectId(senderReqCode, reqCode, projectId);
        }
    }

    /**
     * Callback interface that must be implemented by activities
     * that wish to be notified of chosen or updated projects.
     */
    public interface ProjectPickingListener {

        /**
         * Called when a fragment has selected a project
         *
         * @param senderReqCode The code that was originally submitted with the request
         * @param reqCode The code that the wanted fragment submitted
         * @param projectId The ID of the chosen project
         */
        void onFragmentFinishedWithProjectId(int senderReqCode, int reqCode, long projectId);
    }

    /**
     * Callback interface that must be implemented by fragments
     * that wish to be notified of chosen or updated projects.
     */
    public interface ProjectPickingReceiver {

        /**
         * Called when a fragment has selected a project
         *
         * @param req The code that was originally submitted with the request
         * @param res The code that the wanted fragment submitted
         * @param projectId The ID of the chosen project
         */
        void receivedPickedProjectId(int req, int res, long projectId);
    }
}
