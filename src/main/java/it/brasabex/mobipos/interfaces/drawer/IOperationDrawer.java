package it.brasabex.mobipos.interfaces.drawer;

/**
 * Callbacks of the drawer workers that print a drawer operation or unlock a Glory module.
 */
public interface IOperationDrawer {

    interface InterfaceAfterStampa {
        void CompleteOperation(String message);

        void ErrorOperation(String error);
    }

    interface InterfaceUnLockGlory {
        void CompleteOperation();

        void ErrorOperation(String error, boolean Valuta);

        /**
         * The worker is talking to the drawer: show that it is waiting.
         */
        void UpdateData();
    }
}
