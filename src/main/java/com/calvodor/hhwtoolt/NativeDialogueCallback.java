/*
 * Reports which rating dialog button was clicked, with one method for each button.
 */
package com.calvodor.hhwtoolt;

    public interface NativeDialogueCallback{
        void onClickPositive();
        void onClickNeutral();
        void onClickNegative();
    }
