/*
 * Shows a progress dialog driven by a DialogState that carries a native handle and serves as the
 * lock for reading and writing its fields. create sets the dialog up from the state's flag bits
 * and stores the state, which onCreate needs, so create must come before showing. On creation the
 * first button gets its click listener, then either the finished text appears or refresh copies
 * progress, max and message into the widgets. finish marks the state done, notifies native code
 * through jniSetResetBackControlFields and switches the text to the localized "done" string.
 */
package com.melnovo;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;

import app.ui.BaseActivity;
import app.ui.DialogDismisser;
import app.ui.NoOpClickListener2;
import app.ui.ProgressCancelListener;
import app.ui.ProgressCancelListener2;
import app.ui.SearchKeyFilter;

public class MyProgressDialog extends ProgressDialog {
   /**
    * Bit 0x02 of flags selects the bar style and sends text to the title instead of the message;
    * bit 0x08 removes the cancel button and the back-key finish.
    */
   public final static class DialogState {
      public long nativeHandle;
      public String title;
      public String message;
      public int progress;
      public int max;
      public int flags;
      public boolean done;
      public boolean dirty;
   }
   
   public Handler handler;
   public DialogDismisser controller;
   public DialogState state;

   private MyProgressDialog(BaseActivity activity) {
      super(activity);
      this.handler = new Handler();
      this.controller = new DialogDismisser(this);
   }

   public static MyProgressDialog create(BaseActivity context, DialogState state) {
      MyProgressDialog dialog = new MyProgressDialog(context);
      dialog.setCancelable(false);
      dialog.state = state;
      // Flags 0x0A, for example, give a horizontal bar plus a placeholder title so the title area
      // exists for later text; flags 0 give a spinner.
      if ((state.flags & 0x02) != 0) {
         dialog.setTitle("   ");
         dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
         dialog.setMax(state.max);
         dialog.setProgress(state.progress);
      }
      else {
         dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      }
      
      if ((state.flags & 0x08) == 0) {
         dialog.setButton(context.getResources().getString(R.string.ud__cancel), new NoOpClickListener2());
         dialog.setOnCancelListener(new ProgressCancelListener());
      }
      
      dialog.setOnKeyListener(new SearchKeyFilter());

      return dialog;
   }
   
   @Override
   protected void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      
      ProgressCancelListener2 clickListener = new ProgressCancelListener2(this);
      Button button = this.getButton(BUTTON1);
      if (button != null) {
         button.setOnClickListener(clickListener);
      }
      
      if (state.done) {
         // Already finished: only show the final text, without notifying native code again
         String doneMsg = this.getContext().getResources().getString(R.string.done);
         if ((this.state.flags & 2) == 0) {
            this.setMessage(doneMsg);
         }
         else {
            this.setTitle(doneMsg);
         }

         Button doneButton = this.getButton(BUTTON1);
         if (doneButton != null) {
            doneButton.setEnabled(false);
         }
         return;
      }
      refresh();
   }
   
   private native void jniSetResetBackControlFields(long nativeHandle, int flags, int value, int fieldId);

   public final void finish(){
      synchronized (this.state) {
         this.state.done = true;
         // Done flag and native notification change under the same lock that refresh holds.
         jniSetResetBackControlFields(state.nativeHandle, 1, 0, 0xa);
      }

      Resources resources = this.getContext().getResources();
      String newMsg = resources.getString(R.string.done);
      if ((this.state.flags & 2) == 0) {
         this.setMessage(newMsg);
      }
      else {
         this.setTitle(newMsg);
      }

      Button button = this.getButton(BUTTON1);
      if (button != null) {
         button.setEnabled(false);
      }
   }

   public final void refresh() {
      synchronized (this.state) {
         this.setProgress(this.state.progress);
         this.setMax(this.state.max);
         // A null message is shown as empty text.
         String message = this.state.message != null ? this.state.message : "";
         if ((this.state.flags & 2) == 0) {
            this.setMessage(message);
         } else {
            this.setTitle(message);
         }
         this.state.dirty = false;
      }
   }
   

   @Override
   public void onBackPressed() {
      // With bit 0x08 set the back key does nothing, because super is never called.
      if ((state.flags & 0x8) == 0){
         finish();
      }
   }
}
