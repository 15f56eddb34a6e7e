/*
 * Receives PackageInstaller status callbacks. Pending user action launches the system confirmation
 * intent, and success reopens MainActivity with activities above it cleared. Every other status,
 * including a missing extra that defaults to failure, shows a dialog.
 */
package com.pelralin.pokerclockbeta;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;

public final class UpdateInstallActivity extends Activity {
@Override protected void onCreate(Bundle bundle){super.onCreate(bundle);int status=getIntent().getIntExtra(PackageInstaller.EXTRA_STATUS,PackageInstaller.STATUS_FAILURE);if(status==PackageInstaller.STATUS_PENDING_USER_ACTION){Intent confirmation=getIntent().getParcelableExtra(Intent.EXTRA_INTENT);try{if(confirmation==null)throw new IllegalArgumentException();startActivity(confirmation);finish();}catch(Exception e){showResult("无法打开系统安装确认，请检查电视的安装权限。");}}else if(status==PackageInstaller.STATUS_SUCCESS){startActivity(new Intent(this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));finish();}else showResult("更新未完成，原版本仍可使用。请允许安装未知应用并检查存储空间后重试。");}
/**
 * Both closing and cancelling the dialog finish the activity, so it never lingers.
 */
private void showResult(String message){new AlertDialog.Builder(this).setTitle("软件更新").setMessage(message).setPositiveButton("关闭",(dialog,which)->finish()).setOnCancelListener(dialog->finish()).show();}
}
