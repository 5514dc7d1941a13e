/*
 * An activity that adds no behaviour of its own to Bledelegateandroid; onCreate only passes
 * through to the superclass.
 */
package org.qtproject.whalesbot.smart;

import android.os.Bundle;

import org.qtproject.whalesbot.scratch.Bledelegateandroid;

public class SmartActivity extends Bledelegateandroid{
    @Override   public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
