/*
 * Lists USB and paired Bluetooth devices a scale app can print to, and prints sale tickets or
 * labels that arrive as JSON. The system mode builds or takes HTML, loads it into an off-screen
 * WebView on the main thread and hands it to Android's print dialog. The Bluetooth, USB and
 * network modes render the same ticket as an ESC/POS byte stream and write it straight to the
 * device. The ids produced by equipos are the formats imprimir parses back from
 * config.dispositivo. Logos and barcodes go through one bit-packing routine for thermal output, or
 * become embedded PNG images for HTML.
 */
package mx.com.nornelia.bascula

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.hardware.usb.UsbConstants
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.content.ContextCompat
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetSocketAddress
import java.net.Socket
import java.text.Normalizer
import java.util.UUID
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no connection between calls; each print opens and closes its own socket or USB handle, so
 * only the system-print WebView outlives a call.
 */
class ImpresoraBasculaAndroid(
    private val context: Context,
    private val usb: UsbBasculaAccess,
) {
    // The system print's WebView is kept here while its page loads and prints, so it is not collected first.
    private var vistaImpresion: WebView? = null

    /**
     * Builds the device picker list as objects with "id" and "nombre"; USB ids take the form
     * printer:vendor:product:deviceName and Bluetooth ids take the form bt:address, which is what
     * imprimir expects back.
     */
    fun equipos(): JSONArray {
        val lista = JSONArray()
        // A USB device counts as a printer when any one of its interfaces has the printer class,
        // even if its other interfaces serve other purposes.
        usb.manager.deviceList.values.forEach { device ->
            val esImpresora = (0 until device.interfaceCount).any { index ->
                device.getInterface(index).interfaceClass == UsbConstants.USB_CLASS_PRINTER
            }
            if (esImpresora) {
                lista.put(
                    JSONObject()
                        .put("id", "printer:${device.vendorId}:${device.productId}:${device.deviceName}")
                        .put("nombre", "USB · ${runCatching { device.productName }.getOrNull().orEmpty().ifBlank { "Impresora ${device.vendorId}:${device.productId}" }}")
                )
            }
        }
        // Before Android 12 no runtime Bluetooth permission exists, so bonded devices are read
        // directly; afterwards they are only listed once BLUETOOTH_CONNECT is granted, otherwise
        // the list holds just USB entries.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            // Any failure reading Bluetooth, such as a missing adapter or a security error, is
            // swallowed, so the USB entries are still returned.
            runCatching {
                val bluetooth = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                // Every bonded device is listed, whatever kind of device it is, not only printers.
                bluetooth.adapter?.bondedDevices?.forEach { device ->
                    lista.put(
                        JSONObject()
                            .put("id", "bt:" + device.address)
                            .put("nombre", "Bluetooth · ${device.name}")
                    )
                }
            }
        }
        return lista
    }

    /**
     * Picks a route from config.modo, which defaults to SISTEMA; the network modes throw
     * IllegalArgumentException or IllegalStateException with a user-facing message, while success
     * or a pending state comes back as a JSON object with "ok" and "mensaje".
     */
    fun imprimir(ticket: JSONObject): JSONObject {
        val config = ticket.optJSONObject("config") ?: JSONObject()
        val modo = config.optString("modo", "SISTEMA")
        if (modo == "SISTEMA") {
            // Labels arrive as ready-made HTML in "html" (getString throws if it is absent);
            // tickets are rendered here by html().
            val html = if (ticket.optBoolean("etiqueta")) {
                ticket.getString("html")
            } else {
                html(ticket)
            }
            // WebView must be created and used on the main thread, so the print work is posted
            // there and this method returns before the page has even loaded.
            Handler(Looper.getMainLooper()).post {
                vistaImpresion = WebView(context).apply {
                    settings.javaScriptEnabled = false
                    webViewClient = object : WebViewClient() {
                        private var enviado = false

                        // onPageFinished can fire more than once for a single load, so the enviado
                        // flag makes sure only one print job is sent per ticket.
                        override fun onPageFinished(view: WebView, url: String) {
                            if (enviado) return
                            enviado = true
                            val printManager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
                            val nombreTrabajo = "Báscula ${ticket.optString("folio")}"
                            printManager.print(nombreTrabajo, view.createPrintDocumentAdapter("Ticket de báscula"),
                                PrintAttributes.Builder()
                                    .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
                                    .apply {
                                        // For labels a custom paper size is set in thousandths of
                                        // an inch, converted from millimetres: the 50 x 30 mm
                                        // default becomes 1968 x 1181.
                                        if (ticket.optBoolean("etiqueta")) {
                                            setMediaSize(
                                                PrintAttributes.MediaSize("ETIQUETA_BASCULA",
                                                    "Etiqueta de báscula",
                                                    (ticket.optInt("anchoEtiqueta", 50) * 1_000 / 25.4).toInt(),
                                                    (ticket.optInt("altoEtiqueta", 30) * 1_000 / 25.4).toInt())
                                            )
                                            setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                                        }
                                    }
                                    .build()
                            )
                        }
                    }
                    // A null base URL with inline data means the page loads no outside resources;
                    // logo and barcode are embedded as data URIs.
                    loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
                }
            }
            // "pendiente" tells the caller the outcome is not known yet, because the user still
            // has to pick a printer or cancel in the Android dialog.
            return JSONObject()
                .put("ok", true)
                .put("pendiente", true)
                .put("mensaje", if (ticket.optBoolean("etiqueta"))
                    "Etiqueta preparada. Elige tu impresora en Android."
                else
                    "Ticket guardado. Elige tu impresora en Android; si cancelas puedes reimprimir este mismo folio.")
        }
        // The ESC/POS bytes are built before the mode is checked, so an unknown mode still pays
        // for rendering before it reaches the else branch.
        val datos = escpos(ticket)
        when (modo) {
            "BLUETOOTH" -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) !=
                    PackageManager.PERMISSION_GRANTED
                ) throw IllegalArgumentException("Autoriza Bluetooth en los permisos de esta aplicación")
                val bluetooth = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                val adaptador = bluetooth.adapter ?: throw IllegalStateException("Bluetooth no disponible")
                val direccion = config.optString("dispositivo")
                // Matches the saved id with or without the "bt:" prefix; only already-paired
                // devices can be used.
                val impresora = adaptador.bondedDevices.firstOrNull {
                    it.address == direccion.removePrefix("bt:")
                } ?: throw IllegalStateException("Empareja y selecciona la impresora Bluetooth")
                // The socket is closed by use even if connect or write throws, and the exception
                // then reaches the caller.
                impresora.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
                    .use { socket ->
                        socket.connect()
                        socket.outputStream.write(datos)
                        socket.outputStream.flush()
                    }
            }
            "USB" -> {
                // Parses an id from equipos, e.g. "printer:1208:514:/dev/bus/usb/001/004" gives
                // vendor 1208, product 514 and the name "/dev/bus/usb/001/004"; ids with fewer
                // than four parts match nothing.
                val partes = config.optString("dispositivo").split(':')
                val candidatos = if (partes.size >= 4) {
                    usb.manager.deviceList.values.filter {
                        it.vendorId == partes[1].toIntOrNull() &&
                            it.productId == partes[2].toIntOrNull()
                    }
                } else emptyList()
                // Rejoins everything after the third colon so a device name that itself contains
                // ':' survives the split.
                val nombreUsb = partes.drop(3).joinToString(":")
                // Prefers the exact device path; if the path changed, for example after
                // replugging, falls back to the only device with that vendor and product, and
                // fails when there are none or several.
                val dispositivo = candidatos.firstOrNull { it.deviceName == nombreUsb }
                    ?: candidatos.singleOrNull()
                    ?: throw IllegalStateException("Conecta y selecciona la impresora USB")
                // The permission request is fired with an empty callback and the method returns
                // ok=false at once, so the user has to reprint after granting access.
                if (!usb.manager.hasPermission(dispositivo)) {
                    usb.permiso(dispositivo) {}
                    return JSONObject().put("ok", false).put("mensaje",
                        "El ticket está guardado. Autoriza el permiso USB de la impresora y pulsa Reimprimir mismo folio.")
                }
                val interfaz = (0 until dispositivo.interfaceCount).map(dispositivo::getInterface)
                    .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_PRINTER }
                    ?: throw IllegalStateException("El equipo seleccionado no es una impresora USB")
                val salida = (0 until interfaz.endpointCount).map(interfaz::getEndpoint).firstOrNull {
                    it.direction == UsbConstants.USB_DIR_OUT && it.type == UsbConstants.USB_ENDPOINT_XFER_BULK
                } ?: throw IllegalStateException("La impresora no tiene salida compatible")
                val conexion = usb.manager.openDevice(dispositivo)
                    ?: throw IllegalStateException("No se pudo abrir la impresora USB")
                // The finally block releases the interface and closes the connection whether the
                // transfer succeeds, fails or the claim is refused.
                try {
                    // force=true asks Android to detach any kernel driver holding the interface
                    // before claiming it.
                    if (!conexion.claimInterface(interfaz, true))
                        throw IllegalArgumentException("La impresora USB está ocupada")
                    var pendientes = datos
                    var desplazamiento = 0
                    // Sends in chunks of at most 4096 bytes and advances by the count actually
                    // written, so a short write resends only the rest; 10,000 bytes fully accepted
                    // go out as 4096, 4096 and 1808.
                    while (desplazamiento < pendientes.size) {
                        val tamano = minOf(4_096, pendientes.size - desplazamiento)
                        val escritos = conexion.bulkTransfer(
                            salida, pendientes.copyOfRange(desplazamiento, desplazamiento + tamano), tamano, 5_000
                        )
                        // Zero or a negative result, which includes the 5-second timeout, aborts
                        // the whole job instead of retrying.
                        if (escritos <= 0)
                            throw IllegalArgumentException("Se interrumpió la impresión USB. El ticket ya se guardó; reimprime el mismo folio.")
                        desplazamiento += escritos
                    }
                } finally {
                    // Releasing is wrapped so that a failure there still lets close run.
                    runCatching { conexion.releaseInterface(interfaz) }
                    conexion.close()
                }
            }
            "RED" -> {
                val host = config.optString("host").trim()
                // Port 9100 is the default for raw network printing; the range check rejects 0 and
                // any value above 65535.
                val puerto = config.optInt("puerto", 9_100)
                if (host.isBlank() || puerto !in 1..65_535)
                    throw IllegalArgumentException("Configura la IP y puerto de la impresora")
                // The connect timeout and the read timeout are both 5 seconds; the socket is
                // closed after flushing even when writing fails.
                Socket().use { socket ->
                    socket.connect(InetSocketAddress(host, puerto), 5_000)
                    socket.soTimeout = 5_000
                    socket.getOutputStream().write(datos)
                    socket.getOutputStream().flush()
                }
            }
            else -> throw IllegalStateException("Selecciona una conexión de impresora válida")
        }
        return JSONObject().put("ok", true).put("mensaje",
            "Ticket guardado y enviado a la impresora. Puedes reimprimirlo sin generar otra venta.")
    }

    /**
     * NFD splits accented letters into base letter plus mark, and the marks are then removed
     * ("Báscula" becomes "Bascula"). Anything still outside printable ASCII, newlines and tabs
     * included, becomes a space, so each call yields one printer line that US-ASCII can encode.
     */
    private fun texto(valor: String): String =
        Normalizer.normalize(valor, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .replace(Regex("[^\\x20-\\x7E]"), " ")

    /**
     * Rounds half up to two decimals: "12.345" gives "$12.35"; an empty or non-numeric value
     * prints as "$0.00" instead of failing.
     */
    private fun dinero(valor: String): String =
        "$" + (valor.toBigDecimalOrNull() ?: BigDecimal.ZERO)
            .setScale(2, RoundingMode.HALF_UP).toPlainString()

    /**
     * Writes the ticket as ESC/POS commands: reset, centred header with logo, left-aligned body,
     * right-aligned total, optional payment block, barcode, feed and cut. The 27,69,n bytes switch
     * bold on and off and 27,97,n set alignment, where 0 is left, 1 centre and 2 right.
     */
    private fun escpos(t: JSONObject): ByteArray {
        val salida = ByteArrayOutputStream()
        val config = t.optJSONObject("config") ?: JSONObject()
        // Paper width chooses characters per line: 58 mm gives 32 columns and anything else is
        // treated as 80 mm with 48; the logo limit follows, 280 or 400 dots.
        val ancho = if (config.optInt("ancho", 80) == 58) 32 else 48
        fun bytes(vararg valores: Int) = salida.write(valores.map(Int::toByte).toByteArray())
        fun linea(valor: String) = salida.write("${texto(valor)}\n".toByteArray(Charsets.US_ASCII))
        bytes(27, 64)
        bytes(27, 97, 1)
        imprimirLogo(salida, t.optString("logo"), if (ancho == 32) 280 else 400)
        bytes(27, 69, 1)
        linea(t.optString("empresa").uppercase())
        bytes(27, 69, 0)
        linea("RFC ${t.optString("rfc")}".uppercase())
        linea("TICKET DE BASCULA")
        linea(if (t.optBoolean("pagada")) "VENTA PAGADA" else "VENTA EN ESPERA / NO PAGADO")
        linea(t.optString("fecha"))
        bytes(27, 97, 0)
        linea("Folio: ${t.optString("folio")}")
        linea("Cliente: ${t.optString("cliente")}")
        linea("Atendio: ${t.optString("empleado")}")
        linea("-".repeat(ancho))
        // Each item prints as a bold description line, a code-quantity-unit line, then unit price
        // and amount, plus an optional note line.
        val productos = t.optJSONArray("items") ?: JSONArray()
        for (i in 0 until productos.length()) {
            val item = productos.getJSONObject(i)
            bytes(27, 69, 1)
            linea(item.optString("descripcion"))
            bytes(27, 69, 0)
            linea("${item.optString("codigo")}  ${item.optString("cantidad").trimEnd('0').trimEnd('.')} ${item.optString("kgmpza")}")
            linea("  ${dinero(item.optString("precio"))}  ${dinero(item.optString("importe"))}")
            if (item.optString("nota").isNotBlank()) linea("Nota: ${item.optString("nota")}")
        }
        linea("-".repeat(ancho))
        bytes(27, 97, 2)
        bytes(27, 69, 1)
        linea("TOTAL: ${dinero(t.optString("total"))}")
        bytes(27, 69, 0)
        bytes(27, 97, 1)
        linea(if (t.optBoolean("pagada")) "Gracias por su compra" else "Paga y recoge tu comprobante en caja")
        // The payment lines, amount received and change only appear on paid tickets; centring is
        // restored afterwards for the barcode.
        if (t.optBoolean("pagada")) {
            bytes(27, 97, 0)
            val pagos = t.optJSONArray("pagos") ?: JSONArray()
            for (i in 0 until pagos.length()) {
                val pago = pagos.getJSONObject(i)
                linea("${pago.optString("nombre")}: ${dinero(pago.optString("importe"))}")
                linea("${pago.optString("cantidadmoneda")} ${pago.optString("moneda")} TC ${pago.optString("tc")}")
                if (pago.optString("referencia").isNotBlank()) linea(pago.optString("referencia"))
            }
            linea("Recibido: ${dinero(t.optString("recibido"))}")
            bytes(27, 69, 1)
            linea("Cambio: ${dinero(t.optString("cambio"))}")
            bytes(27, 69, 0)
            bytes(27, 97, 1)
        }
        val folio = t.optString("folio")
        // The folio is encoded as CODE_128 only when config.codigo is "BARRAS", otherwise as a 220
        // x 220 QR; the barcode width follows paper size (360 or 520) at a height of 100, with a
        // 4-module quiet zone.
        val formato = if (config.optString("codigo", "") == "BARRAS") BarcodeFormat.CODE_128 else BarcodeFormat.QR_CODE
        val grafico = MultiFormatWriter().encode(folio, formato, if (formato == BarcodeFormat.QR_CODE) 220 else if (ancho == 32) 360 else 520,
            if (formato == BarcodeFormat.QR_CODE) 220 else 100, mapOf(EncodeHintType.MARGIN to 4))
        raster(salida, grafico.width, grafico.height) { x, y -> grafico[x, y] }
        linea(folio)
        linea(if (t.optBoolean("pagada")) "Conserva tu comprobante" else "Conserva este ticket para cobrar en caja")
        // Three line feeds move the last line past the cutter before the cut command.
        bytes(10, 10, 10)
        bytes(29, 86, 0)
        return salida.toByteArray()
    }

    /**
     * Any decoding or scaling error is caught by runCatching and the ticket prints without a logo;
     * the returns inside the inline lambda leave imprimirLogo itself.
     */
    private fun imprimirLogo(out: ByteArrayOutputStream, base64: String, max: Int) {
        runCatching {
            if (base64.isBlank()) return
            // Drops a data-URL prefix when present; without "base64," the whole string is decoded
            // as is.
            val bytes = android.util.Base64.decode(base64.substringAfter("base64,", base64), android.util.Base64.DEFAULT)
            val original = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return
            // Scales to fit max dots wide and 120 high and never enlarges: an 800 x 300 logo with
            // max 400 gives min(0.5, 0.4, 1) = 0.4, so 320 x 120.
            val factor = minOf(max.toDouble() / original.width, 120.0 / original.height, 1.0)
            val preparada = android.graphics.Bitmap.createScaledBitmap(original,
                (original.width * factor).toInt().coerceAtLeast(1), (original.height * factor).toInt().coerceAtLeast(1), true)
            // Solo los píxeles opacos y oscuros se imprimen como punto
            raster(out, preparada.width, preparada.height) { x, y ->
                val color = preparada.getPixel(x, y)
                // The brightness is a weighted average from 0 to 255; a pixel prints when it is
                // mostly opaque (alpha above 100) and darker than 155.
                Color.alpha(color) > 100 &&
                    ((Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000) < 155
            }
            // createScaledBitmap can hand back the original when the size is unchanged, so the
            // identity check avoids recycling the same bitmap twice.
            if (preparada !== original) preparada.recycle()
            original.recycle()
        }
    }

    /**
     * Emits the ESC/POS raster image command for a w x h bitmap, asking the pixel function for
     * each dot whether it is black.
     */
    private fun raster(out: ByteArrayOutputStream, w: Int, h: Int, pixel: (Int, Int) -> Boolean) {
        // Rows are padded to whole bytes: a 220-dot width needs 28 bytes, the last 4 bits being
        // blank.
        val ancho = (w + 7) / 8
        // Width in bytes and height in dots each go as two bytes, low byte first, so a 300-dot
        // height is sent as 44, 1.
        out.write(byteArrayOf(29, 118, 48, 0, (ancho % 256).toByte(), (ancho / 256).toByte(), (h % 256).toByte(), (h / 256).toByte()))
        // Cada byte guarda 8 píxeles de la fila, el bit más alto a la izquierda
        val data = ByteArray(ancho * h)
        repeat(h) { y ->
            repeat(w) { x ->
                if (pixel(x, y)) {
                    // Dot x=10 in row y lands in byte y*ancho+1 with mask 128 shr 2 = 32.
                    val index = y * ancho + x / 8
                    data[index] = (data[index].toInt() or (128 shr (x % 8))).toByte()
                }
            }
        }
        out.write(data)
    }
    /**
     * The ampersand is replaced first so the entities added afterwards are not escaped a second
     * time.
     */
    private fun escapar(valor: String) = valor
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /**
     * Builds the system-print page: the barcode is drawn pixel by pixel into a bitmap, stored as a
     * base64 PNG and embedded next to escaped ticket fields in one self-contained HTML string.
     */
    private fun html(t: JSONObject): String {
        val config = t.optJSONObject("config") ?: JSONObject()
        val ancho = config.optInt("ancho", 80)
        val formato = if (config.optString("codigo", "") == "BARRAS") BarcodeFormat.CODE_128 else BarcodeFormat.QR_CODE
        val folio = t.optString("folio")
        // HTML barcodes are larger than thermal ones (300 x 300 QR or 600 x 150 bar code) and CSS
        // shrinks them to 42 mm or the full width.
        val grafico = MultiFormatWriter().encode(folio, formato, if (formato == BarcodeFormat.QR_CODE) 300 else 600,
            if (formato == BarcodeFormat.QR_CODE) 300 else 150, mapOf(EncodeHintType.MARGIN to 4))
        val bmp = android.graphics.Bitmap.createBitmap(grafico.width, grafico.height,
            android.graphics.Bitmap.Config.RGB_565)
        repeat(grafico.height) { y ->
            repeat(grafico.width) { x -> bmp.setPixel(x, y, if (grafico[x, y]) Color.BLACK else Color.WHITE) }
        }
        val out = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument is ignored; the bitmap is recycled right after
        // compression because only the encoded bytes are needed.
        bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out); bmp.recycle()
        val qr = android.util.Base64.encodeToString(out.toByteArray(), android.util.Base64.NO_WRAP)
        val items = t.optJSONArray("items") ?: JSONArray()
        val renglones = (0 until items.length()).joinToString("") {
            val i = items.getJSONObject(it)
            "<tr><td><b>${escapar(i.optString("descripcion"))}</b><br>${escapar(i.optString("codigo"))}<br>${escapar(i.optString("cantidad"))} ${escapar(i.optString("kgmpza"))} × ${dinero(i.optString("precio"))}<br>${escapar(i.optString("nota"))}</td><td>${dinero(i.optString("importe"))}</td></tr>"
        }
        val pagos = t.optJSONArray("pagos") ?: JSONArray()
        // As in the ESC/POS layout, payment details, amount received and change only appear when
        // the sale is paid.
        val resumenPagos = if (t.optBoolean("pagada")) {
            (0 until pagos.length()).joinToString("") {
                val p = pagos.getJSONObject(it)
                "<p>${escapar(p.optString("nombre"))}: ${dinero(p.optString("importe"))}<br>${escapar(p.optString("cantidadmoneda"))} ${escapar(p.optString("moneda"))} · TC ${escapar(p.optString("tc"))}<br>${escapar(p.optString("referencia"))}</p>"
            } + "<p>Recibido ${dinero(t.optString("recibido"))}<br><b>Cambio ${dinero(t.optString("cambio"))}</b></p>"
        } else ""
        val logo = t.optString("logo").let {
            if (it.isBlank()) "" else "<img class='logo' src='data:image/png;base64,${escapar(it)}'>"
        }
        // The body is kept 8 mm narrower than the paper set in @page, leaving room for the 3 mm
        // page margins on each side.
        val anchoCuerpo = ancho - 8
        val estiloQr = if (formato == BarcodeFormat.QR_CODE) "42mm" else "100%"
        return """<!doctype html><html><head><meta charset='utf-8'><style>@page{size:${ancho}mm auto;margin:3mm}*{box-sizing:border-box}body{width:100%;max-width:${anchoCuerpo}mm;margin:0 auto;font:12px Arial;color:#111}header,footer{text-align:center}h1{font-size:18px}table{width:100%;border-collapse:collapse}td{padding:8px 2px;border-bottom:1px dashed #aaa;vertical-align:top}td:last-child{text-align:right;white-space:nowrap}.logo{max-width:45mm;max-height:22mm}tr{break-inside:avoid}.qr{max-width:100%;width:$estiloQr}.total{text-align:right;font-size:19px;font-weight:bold}p{overflow-wrap:anywhere}</style></head><body><header>$logo<h1>${escapar(t.optString("empresa").uppercase())}</h1><p>RFC ${escapar(t.optString("rfc").uppercase())}</p><b>TICKET DE BÁSCULA</b><p>${if (t.optBoolean("pagada")) "VENTA PAGADA" else "VENTA EN ESPERA · NO PAGADO"}</p></header><p>Folio: ${escapar(folio)}<br>${escapar(t.optString("fecha"))}<br>Cliente: ${escapar(t.optString("cliente"))}<br>Atendió: ${escapar(t.optString("empleado"))}</p><table>$renglones</table><p class='total'>TOTAL ${dinero(t.optString("total"))}</p><footer>$resumenPagos<p>${if (t.optBoolean("pagada")) "Gracias por su compra" else "Paga en caja presentando este ticket"}</p><img class='qr' src='data:image/png;base64,$qr'><p>${escapar(folio)}</p></footer></body></html>"""
    }
}
