/*
 * Builds a cancelable AlertDialog that shows a title and a list of action titles, and runs the
 * matching Action when the user taps an entry. Calls to addAction fix the list order, and that
 * order ties each displayed title to the action it triggers.
 */
package com.mitera.kassa.lite.app.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class SinglechoiceDialogBuilder {

    /**
     * Kept in the order addAction was called, because the dialog reports a tapped row by its
     * position and that position is used as an index here.
     */
    private final List<MenuElement> dialogElements;

    @NonNull
    private String dialogTitle;

    public SinglechoiceDialogBuilder() {
        dialogElements = new ArrayList<>();
        // Defaults to an empty string so build never passes null to setTitle when setDialogTitle
        // was not called.
        dialogTitle = "";
    }

    public SinglechoiceDialogBuilder setDialogTitle(@NonNull String title) {
        this.dialogTitle = title;
        return this;
    }

    public SinglechoiceDialogBuilder addAction(String actionTitle, Action action) {
        dialogElements.add(new MenuElement(actionTitle, action));
        return this;
    }

    @NonNull
    public AlertDialog build(@NonNull Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(dialogTitle)
                .setCancelable(true);

        // Titles are copied when build runs, but the action is looked up at tap time. For example,
        // after adding "A" then "B", tapping the second row gives id 1 and runs B's action.
        builder.setItems(getActionsTitles(), (dialog, id) -> dialogElements.get(id).getAction().run());

        return builder.create();
    }

    private String[] getActionsTitles() {
        // One slot per element, filled in list order so row i shows element i's title.
        String[] titles = new String[dialogElements.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = dialogElements.get(i).getTitle();
        }
        return titles;
    }

    public interface Action {
        void run();
    }

    private class MenuElement {

        private String title;
        private Action action;

        MenuElement(String title, Action action) {
            this.title = title;
            this.action = action;
        }

        String getTitle() {
            return title;
        }

        Action getAction() {
            return action;
        }

    }

}
