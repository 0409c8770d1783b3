package mx.com.nornelia.bascula

import com.journeyapps.barcodescanner.CaptureActivity
import com.journeyapps.barcodescanner.DecoratedBarcodeView

/** La cámara para leer códigos, con el diseño propio `capture_qr`. */
class CapturaQrActivity : CaptureActivity() {
    override fun initializeContent(): DecoratedBarcodeView {
        setContentView(R.layout.capture_qr)
        return findViewById(R.id.zxing_barcode_scanner)!!
    }
}
