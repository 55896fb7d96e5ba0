package com.ixnebex.callblocker;

import java.util.List;

// Runs a view model database update: mode 0 updates phone contacts, any other mode reported contacts.
public final class DatabaseUpdateTask implements Runnable {
    public final int mode;

    public final MainViewModel viewModel;
    /**
     * The list type is unchecked. Mode 0 needs a List<Contacts> and other modes a
     * List<ReportedContact>, or reading elements throws ClassCastException.
     */
    public final List list;

    public DatabaseUpdateTask(MainViewModel viewModel, List list, int mode) {
        this.mode = mode;
        this.viewModel = viewModel;
        this.list = list;
    }

    @Override
    public final void run() {
        switch (mode){
            case 0:
                viewModel.runPhoneContactsUpdate(list);
                break;

            default:
                viewModel.runReportedContactsUpdate(list);
                break;
        }
    }
}
