package com.pribevan.mars.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pribevan.mars.core.common.utils.UjTools;

/**
 * Puts the current language's texts into a frame: each text view with an id takes the string
 * "company_layout_id", or else "layout_id"; an edit field takes it as its hint.
 */
public class SwitchUILanguage {
    private static SwitchUILanguage _instance = null;

    public static SwitchUILanguage Instance() {
        if (_instance == null)
            _instance = new SwitchUILanguage();
        return _instance;
    }

    public void LanguageSwitcher(View root, String company, String layoutName) {
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++)
                LanguageSwitcher(group.getChildAt(i), company, layoutName);
        } else if (root instanceof TextView && root.getId() != View.NO_ID) {
            String idName = root.getResources().getResourceEntryName(root.getId());
            String text = UjTools.GetStringResource(company + "_" + layoutName + "_" + idName);
            if (text.isEmpty())
                text = UjTools.GetStringResource(layoutName + "_" + idName);
            if (text.isEmpty())
                return;
            if (root instanceof EditText)
                ((EditText) root).setHint(text);
            else
                ((TextView) root).setText(text);
        }
    }
}
