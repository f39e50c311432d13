/*
 * Scans a QR code with the camera and hands its text back to the caller. The first code read
 * finishes the activity with RESULT_OK and puts the text in the "qrcode" extra. The camera preview
 * runs only while the activity is resumed.
 */
package com.prinevio.heo.activity.system;

import android.content.Intent;
import android.graphics.PointF;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.prinevio.heo.R;
import com.prinevio.heo.base.BaseDetailActivity;

public class QRCodeScannerActivity extends BaseDetailActivity implements QRCodeReaderView.OnQRCodeReadListener {

  private QRCodeReaderView qrDecoderView;

  @Override
  public int getLayoutId() {
    return R.layout.activity_qr_code_scanner;
  }

  @Override
  protected void onResume() {
    super.onResume();
    qrDecoderView.getCameraManager().startPreview();
  }

  @Override
  protected void onPause() {
    super.onPause();
    qrDecoderView.getCameraManager().stopPreview();
  }

  @Override
  public void loadLayout() {
    super.loadLayout();
    updateTitleString(R.string.club_input_by_scan);

    // UI Mapping here
    qrDecoderView = (QRCodeReaderView) findViewById(R.id.qrDecoderView);
    qrDecoderView.setOnQRCodeReadListener(this);
  }

  @Override
  public void cameraNotFound() {

  }

  @Override
  public void QRCodeNotFoundOnCamImage() {

  }

  /**
   * The text is returned without any check; the caller reads it back from the "qrcode" extra.
   */
  @Override
  public void onQRCodeRead(String text, PointF[] pointFs) {
    Intent i = new Intent();
    i.putExtra("qrcode", text);
    setResult(RESULT_OK, i);
    finish();
  }
}
