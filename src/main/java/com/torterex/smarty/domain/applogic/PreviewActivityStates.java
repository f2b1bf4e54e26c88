/*
 * Four stateless State implementations tell the camera preview whether to show chrome and whether
 * controls take input. ConnectedState answers true to both; ConnectingState, DisconnectedState and
 * SearchingState answer false to both. Each answer is a constant, so an instance can be shared
 * freely.
 */
package com.torterex.smarty.domain.applogic;

/**
 * Collection of possible states for the camera preview.
 */
public class PreviewActivityStates {
    
    /**
     * Only the connected state shows chrome and lets controls accept input.
     */
    public static class ConnectedState implements PreviewActivityStates.State {

        @Override
        public boolean isChromeVisible() {
            return true;
        }

        @Override
        public boolean isControlsEnabled() {
            return true;
        }
    }
    
    public static class ConnectingState implements PreviewActivityStates.State {

        @Override
        public boolean isChromeVisible() {
            return false;
        }

        @Override
        public boolean isControlsEnabled() {
            return false;
        }
    }
    
    public static class DisconnectedState implements PreviewActivityStates.State {

        @Override
        public boolean isChromeVisible() {
            return false;
        }

        @Override
        public boolean isControlsEnabled() {
            return false;
        }
    }
    
    public static class SearchingState implements PreviewActivityStates.State {

        @Override
        public boolean isChromeVisible() {
            return false;
        }

        @Override
        public boolean isControlsEnabled() {
            return false;
        }
    }

    /**
     * Both answers are read separately, but every implementation here keeps them equal.
     */
    public static interface State {
        boolean isChromeVisible();
        boolean isControlsEnabled();
    }
}
