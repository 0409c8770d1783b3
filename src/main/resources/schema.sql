-- Tablas y columnas que usa la terminal de báscula (MariaDB / MySQL).
-- Importes y cantidades en DECIMAL(18,5): la clase Decimal guarda cinco decimales.

CREATE TABLE IF NOT EXISTS linea (
    id INT NOT NULL AUTO_INCREMENT,
    nombre VARCHAR(100) NULL,
    descripcion VARCHAR(255) NULL,
    foto LONGBLOB NULL,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS modelo (
    id INT NOT NULL AUTO_INCREMENT,
    nombre VARCHAR(100) NULL,
    descripcion VARCHAR(255) NULL,
    foto LONGBLOB NULL,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS presentacion (
    id INT NOT NULL AUTO_INCREMENT,
    nombre VARCHAR(100) NULL,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS almacen (
    codigo VARCHAR(30) NOT NULL,
    nombre VARCHAR(255) NULL,
    descripcionlarga TEXT NULL,
    kgmpza VARCHAR(10) NULL,
    linea INT NOT NULL DEFAULT 0,
    modelo INT NOT NULL DEFAULT 0,
    presentacion INT NOT NULL DEFAULT 0,
    proveedor VARCHAR(100) NULL,
    foto LONGBLOB NULL,
    precio DECIMAL(18,5) NOT NULL DEFAULT 0,
    precio2 DECIMAL(18,5) NOT NULL DEFAULT 0,
    precio3 DECIMAL(18,5) NOT NULL DEFAULT 0,
    precio4 DECIMAL(18,5) NOT NULL DEFAULT 0,
    precio5 DECIMAL(18,5) NOT NULL DEFAULT 0,
    precio6 DECIMAL(18,5) NOT NULL DEFAULT 0,
    preciocto DECIMAL(18,5) NOT NULL DEFAULT 0,
    preciocostoreal DECIMAL(18,5) NOT NULL DEFAULT 0,
    costopromedio DECIMAL(18,5) NOT NULL DEFAULT 0,
    clavemoneda VARCHAR(10) NOT NULL DEFAULT '',
    tiva DECIMAL(18,5) NOT NULL DEFAULT 0,
    ieps DECIMAL(18,5) NOT NULL DEFAULT 0,
    isr DECIMAL(18,5) NOT NULL DEFAULT 0,
    tasaisr DECIMAL(18,5) NOT NULL DEFAULT 0,
    tipoiva INT NOT NULL DEFAULT 1,
    claveproductosat VARCHAR(20) NULL,
    clavedeunidadsat VARCHAR(10) NULL,
    productofraccionario TINYINT NOT NULL DEFAULT 0,
    entregarenventanilla TINYINT NOT NULL DEFAULT 0,
    formulacat INT NOT NULL DEFAULT 0,
    codigodesactivado TINYINT NOT NULL DEFAULT 0,
    codigodescontinuado TINYINT NOT NULL DEFAULT 0,
    soloalmacen TINYINT NOT NULL DEFAULT 1,
    taquillamostrardia INT NOT NULL DEFAULT 0,
    dianomostrar INT NOT NULL DEFAULT 0,
    PRIMARY KEY (codigo),
    KEY idx_almacen_linea (linea, modelo)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS generales (
    id INT NOT NULL,
    empresa VARCHAR(255) NULL,
    rfc VARCHAR(20) NULL,
    logo LONGBLOB NULL,
    listaprecios INT NOT NULL DEFAULT 0,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS generalesbodega (
    idempresa INT NOT NULL,
    idbodega INT NOT NULL,
    usapreciolocal TINYINT NOT NULL DEFAULT 0,
    formatobascula VARCHAR(30) NULL,
    basculaunidad INT NOT NULL DEFAULT 0,
    PRIMARY KEY (idempresa, idbodega)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS generalescaja (
    id INT NOT NULL AUTO_INCREMENT,
    idempresa INT NOT NULL,
    idbodega INT NOT NULL,
    nocaja INT NOT NULL,
    configventas2 TEXT NULL,
    configcuadricula TEXT NULL,
    configlistasprecios TEXT NULL,
    permisocambiopreciodefinitivo TINYINT NOT NULL DEFAULT 0,
    etiquetabasculatamano VARCHAR(20) NULL,
    etiquetabasculamostrarlogo TINYINT NOT NULL DEFAULT 0,
    etiquetabasculamostrarnombre TINYINT NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    KEY idx_generalescaja_caja (idempresa, idbodega, nocaja)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS precios (
    id INT NOT NULL AUTO_INCREMENT,
    codigo VARCHAR(30) NOT NULL,
    idempresa INT NOT NULL,
    idbodega INT NOT NULL,
    precio DECIMAL(18,5) NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    UNIQUE KEY uq_precios (codigo, idempresa, idbodega)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS divisa (
    id INT NOT NULL AUTO_INCREMENT,
    clavemoneda VARCHAR(10) NOT NULL,
    costo DECIMAL(18,5) NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    KEY idx_divisa_clave (clavemoneda)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS divisaactiva (
    id INT NOT NULL AUTO_INCREMENT,
    clave VARCHAR(10) NOT NULL,
    nombre VARCHAR(100) NULL,
    precio DECIMAL(18,5) NOT NULL DEFAULT 0,
    pcte DECIMAL(18,5) NOT NULL DEFAULT 0,
    fechaactualiza DATETIME NULL,
    actualizar TINYINT NOT NULL DEFAULT 0,
    interno TINYINT NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    KEY idx_divisaactiva_clave (clave)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS clientes (
    id BIGINT NOT NULL AUTO_INCREMENT,
    nombre VARCHAR(255) NULL,
    telefono VARCHAR(50) NULL,
    betado TINYINT NOT NULL DEFAULT 0,
    tomarprecionum INT NOT NULL DEFAULT 0,
    tcredito VARCHAR(20) NULL,
    montoautorizadocredito DECIMAL(18,5) NOT NULL DEFAULT 0,
    plazodiasmax INT NOT NULL DEFAULT 30,
    PRIMARY KEY (id),
    KEY idx_clientes_nombre (nombre)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS empleados (
    id BIGINT NOT NULL AUTO_INCREMENT,
    nombre VARCHAR(255) NULL,
    nivacc INT NOT NULL DEFAULT 0,
    permisos TEXT NULL,
    NoActivado TINYINT NOT NULL DEFAULT 0,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ventastemp (
    id BIGINT NOT NULL AUTO_INCREMENT,
    idempresa INT NOT NULL DEFAULT 0,
    numeroalmacen INT NOT NULL DEFAULT 0,
    nocaja INT NOT NULL DEFAULT 0,
    serieticket INT NOT NULL DEFAULT 0,
    formulario INT NOT NULL DEFAULT 0,
    clavecliente BIGINT NOT NULL DEFAULT 0,
    clavevendedor BIGINT NOT NULL DEFAULT 0,
    claveencturno BIGINT NOT NULL DEFAULT 0,
    clavecajero BIGINT NOT NULL DEFAULT 0,
    fecha DATE NULL,
    hora TIME NULL,
    codigo VARCHAR(30) NOT NULL DEFAULT '',
    descripcion VARCHAR(255) NULL,
    descriplarga TEXT NULL,
    unidad VARCHAR(10) NULL,
    cantidad DECIMAL(18,5) NOT NULL DEFAULT 0,
    precio DECIMAL(18,5) NOT NULL DEFAULT 0,
    preciovendido DECIMAL(18,5) NOT NULL DEFAULT 0,
    importe DECIMAL(18,5) NOT NULL DEFAULT 0,
    movpcte DECIMAL(18,5) NOT NULL DEFAULT 0,
    pcto DECIMAL(18,5) NOT NULL DEFAULT 0,
    pcosto DECIMAL(18,5) NOT NULL DEFAULT 0,
    pcostoultimo DECIMAL(18,5) NOT NULL DEFAULT 0,
    linea VARCHAR(100) NULL,
    modelo VARCHAR(100) NULL,
    presentacion VARCHAR(100) NULL,
    nomproveedor VARCHAR(100) NULL,
    tiva DECIMAL(18,5) NOT NULL DEFAULT 0,
    ieps DECIMAL(18,5) NOT NULL DEFAULT 0,
    tasaieps DECIMAL(18,5) NOT NULL DEFAULT 0,
    isr DECIMAL(18,5) NOT NULL DEFAULT 0,
    tasaisr DECIMAL(18,5) NOT NULL DEFAULT 0,
    tipoiva INT NOT NULL DEFAULT 1,
    claveproductosat VARCHAR(20) NULL,
    claveunidadmedidasat VARCHAR(10) NULL,
    tc DECIMAL(18,5) NOT NULL DEFAULT 1,
    nombremoneda VARCHAR(50) NULL,
    productofraccionario TINYINT NOT NULL DEFAULT 0,
    entregarenventanilla TINYINT NOT NULL DEFAULT 0,
    numeroclientemesa INT NOT NULL DEFAULT 0,
    mesaocupada TINYINT NOT NULL DEFAULT 0,
    notaderestaurant VARCHAR(255) NOT NULL DEFAULT '',
    interno VARCHAR(50) NOT NULL DEFAULT '',
    folioespera INT NOT NULL DEFAULT 0,
    foliounico VARCHAR(50) NOT NULL DEFAULT '',
    foliounicoorigen VARCHAR(50) NOT NULL DEFAULT '',
    nombreespera VARCHAR(255) NULL,
    grabado TINYINT NOT NULL DEFAULT 0,
    numeroidingred INT NOT NULL DEFAULT 0,
    nombreteltarjcred VARCHAR(255) NULL,
    nobascula INT NOT NULL DEFAULT 0,
    diascredito INT NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    KEY idx_ventastemp_caja (idempresa, numeroalmacen, nocaja, formulario),
    KEY idx_ventastemp_interno (interno),
    KEY idx_ventastemp_foliounico (foliounico),
    KEY idx_ventastemp_codigo (codigo, fecha)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ventas2 (
    id BIGINT NOT NULL AUTO_INCREMENT,
    idempresa INT NOT NULL DEFAULT 0,
    numeroalmacen INT NOT NULL DEFAULT 0,
    nocaja INT NOT NULL DEFAULT 0,
    serieticket INT NOT NULL DEFAULT 0,
    terminal INT NOT NULL DEFAULT 0,
    esmovil TINYINT NOT NULL DEFAULT 0,
    fecha DATE NULL,
    hora TIME NULL,
    fecharef DATE NULL,
    folioventa INT NOT NULL DEFAULT 0,
    foliounico VARCHAR(50) NOT NULL DEFAULT '',
    foliounicoorigen VARCHAR(50) NOT NULL DEFAULT '',
    foliocreditos INT NOT NULL DEFAULT 0,
    foliocreditoconsecutivo INT NOT NULL DEFAULT 0,
    foliofisc INT NOT NULL DEFAULT 0,
    tipopago INT NOT NULL DEFAULT 1,
    acredito TINYINT NOT NULL DEFAULT 0,
    plazodiascredito INT NOT NULL DEFAULT 0,
    fechavence DATE NULL,
    pagos DECIMAL(18,5) NOT NULL DEFAULT 0,
    clavecliente BIGINT NOT NULL DEFAULT 0,
    clavevendedor BIGINT NOT NULL DEFAULT 0,
    claveencturno BIGINT NOT NULL DEFAULT 0,
    clavecajero BIGINT NOT NULL DEFAULT 0,
    codigo VARCHAR(30) NOT NULL DEFAULT '',
    servicioespecial VARCHAR(255) NULL,
    lineaserv VARCHAR(100) NULL,
    cantidad DECIMAL(18,5) NOT NULL DEFAULT 0,
    precio DECIMAL(18,5) NOT NULL DEFAULT 0,
    preciovendido DECIMAL(18,5) NOT NULL DEFAULT 0,
    importe DECIMAL(18,5) NOT NULL DEFAULT 0,
    movpcte DECIMAL(18,5) NOT NULL DEFAULT 0,
    pcosto DECIMAL(18,5) NOT NULL DEFAULT 0,
    pcostoultimo DECIMAL(18,5) NOT NULL DEFAULT 0,
    iva DECIMAL(18,5) NOT NULL DEFAULT 0,
    tasaactual DECIMAL(18,5) NOT NULL DEFAULT 0,
    ieps DECIMAL(18,5) NOT NULL DEFAULT 0,
    tasaieps DECIMAL(18,5) NOT NULL DEFAULT 0,
    isr DECIMAL(18,5) NOT NULL DEFAULT 0,
    tasaisr DECIMAL(18,5) NOT NULL DEFAULT 0,
    tipoiva INT NOT NULL DEFAULT 1,
    claveproductosat VARCHAR(20) NULL,
    claveunidadmedidasat VARCHAR(10) NULL,
    moneda VARCHAR(10) NULL,
    tc DECIMAL(18,5) NOT NULL DEFAULT 1,
    nombremoneda VARCHAR(50) NULL,
    interno VARCHAR(50) NOT NULL DEFAULT '',
    memo VARCHAR(255) NULL,
    notaderestaurant VARCHAR(255) NULL,
    noidingred INT NOT NULL DEFAULT 0,
    nombreytel VARCHAR(255) NULL,
    numbascula INT NOT NULL DEFAULT 0,
    entregarenventanilla TINYINT NOT NULL DEFAULT 0,
    ticketcancelado TINYINT NOT NULL DEFAULT 0,
    idcorte INT NOT NULL DEFAULT 0,
    idcortefinal INT NOT NULL DEFAULT 0,
    facturadook TINYINT NOT NULL DEFAULT 0,
    electronica TINYINT NOT NULL DEFAULT 0,
    seriefacturaelect VARCHAR(20) NULL,
    foliofacturaelect VARCHAR(50) NOT NULL DEFAULT '',
    fechafactura DATE NULL,
    horafactura TIME NULL,
    idcaduca INT NOT NULL DEFAULT 0,
    idmedicodirigir INT NOT NULL DEFAULT 0,
    codigobasculaconcentrado VARCHAR(50) NULL,
    conceptocontrollista VARCHAR(100) NULL,
    listaprecioscontrol INT NOT NULL DEFAULT 0,
    listaprecios INT NOT NULL DEFAULT 0,
    idfotoreceta INT NOT NULL DEFAULT 0,
    foliointernoreceta VARCHAR(50) NULL,
    requierereceta TINYINT NOT NULL DEFAULT 0,
    idcitas INT NOT NULL DEFAULT 0,
    periodo1 DATE NULL,
    periodo2 DATE NULL,
    idpropiedadcoto INT NOT NULL DEFAULT 0,
    contrato VARCHAR(50) NULL,
    foliounicogarantia VARCHAR(50) NULL,
    fuefirmada TINYINT NOT NULL DEFAULT 0,
    requierefirma TINYINT NOT NULL DEFAULT 0,
    tarjetaprepago VARCHAR(50) NULL,
    importebonifica DECIMAL(18,5) NOT NULL DEFAULT 0,
    bonificacion DECIMAL(18,5) NOT NULL DEFAULT 0,
    movpctebonifica DECIMAL(18,5) NOT NULL DEFAULT 0,
    idmonederobonificado BIGINT NOT NULL DEFAULT 0,
    bonificarfid TINYINT NOT NULL DEFAULT 0,
    identrega INT NOT NULL DEFAULT 0,
    idconsignatario INT NOT NULL DEFAULT 0,
    origen0clien1emple TINYINT NOT NULL DEFAULT 0,
    fechaconsignacioncvl DATE NULL,
    marcakit VARCHAR(50) NULL,
    cantidadkit DECIMAL(18,5) NOT NULL DEFAULT 0,
    foliokit VARCHAR(50) NULL,
    horascobradas DECIMAL(18,5) NOT NULL DEFAULT 0,
    idconvenio INT NOT NULL DEFAULT 0,
    comisionpcte DECIMAL(18,5) NOT NULL DEFAULT 0,
    claveorigenunica VARCHAR(50) NULL,
    controlcopias INT NOT NULL DEFAULT 0,
    autorenovabledias INT NOT NULL DEFAULT 0,
    tipohorario INT NOT NULL DEFAULT 0,
    tiposesion INT NOT NULL DEFAULT 0,
    numerosesiones INT NOT NULL DEFAULT 0,
    idnumerolocker INT NOT NULL DEFAULT 0,
    idhorarios INT NOT NULL DEFAULT 0,
    idpreciosgym INT NOT NULL DEFAULT 0,
    pagarlosdias INT NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    KEY idx_ventas2_caja (idempresa, numeroalmacen, nocaja, serieticket),
    KEY idx_ventas2_foliounico (foliounico),
    KEY idx_ventas2_interno (interno),
    KEY idx_ventas2_cliente (clavecliente, tipopago),
    KEY idx_ventas2_codigo (codigo, fecha)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ventas2archivo LIKE ventas2;

CREATE TABLE IF NOT EXISTS cajaentradas (
    id BIGINT NOT NULL AUTO_INCREMENT,
    idempresa INT NOT NULL DEFAULT 0,
    idbodega INT NOT NULL DEFAULT 0,
    idcaja INT NOT NULL DEFAULT 0,
    idserie INT NOT NULL DEFAULT 0,
    idcajero BIGINT NOT NULL DEFAULT 0,
    idresponsable BIGINT NOT NULL DEFAULT 0,
    idvendedor BIGINT NOT NULL DEFAULT 0,
    idcliente BIGINT NOT NULL DEFAULT 0,
    fecha DATE NULL,
    hora TIME NULL,
    fecharef DATE NULL,
    importe DECIMAL(18,5) NOT NULL DEFAULT 0,
    concepto VARCHAR(100) NULL,
    idtipopago INT NOT NULL DEFAULT 0,
    clavesat INT NOT NULL DEFAULT 0,
    idorigen INT NOT NULL DEFAULT 0,
    idlineaventa INT NOT NULL DEFAULT 0,
    soloreferencia TINYINT NOT NULL DEFAULT 0,
    fuebonificado TINYINT NOT NULL DEFAULT 0,
    ingresocancelado TINYINT NOT NULL DEFAULT 0,
    idmonedero BIGINT NOT NULL DEFAULT 0,
    foliounicomonedero VARCHAR(50) NOT NULL DEFAULT '',
    entradasalida TINYINT NOT NULL DEFAULT 0,
    provienemobil TINYINT NOT NULL DEFAULT 0,
    nota VARCHAR(100) NULL,
    comentario VARCHAR(255) NULL,
    referenciaalfanumerica VARCHAR(50) NULL,
    memo VARCHAR(255) NOT NULL DEFAULT '',
    clavemoneda VARCHAR(10) NULL,
    cantidadmoneda DECIMAL(18,5) NOT NULL DEFAULT 0,
    tipocambio DECIMAL(18,5) NOT NULL DEFAULT 1,
    foliounico VARCHAR(50) NOT NULL DEFAULT '',
    folioventa INT NOT NULL DEFAULT 0,
    foliopago INT NOT NULL DEFAULT 0,
    foliocierrevta INT NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    KEY idx_cajaentradas_caja (idempresa, idbodega, idcaja),
    KEY idx_cajaentradas_memo (memo),
    KEY idx_cajaentradas_cliente (idcliente),
    KEY idx_cajaentradas_monedero (foliounicomonedero)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS catalogopreciosmd (
    id BIGINT NOT NULL AUTO_INCREMENT,
    idempresa INT NOT NULL DEFAULT 0,
    idbodega INT NOT NULL DEFAULT 0,
    codigo VARCHAR(30) NOT NULL DEFAULT '',
    idlibroformula INT NOT NULL DEFAULT 0,
    descripcion VARCHAR(255) NULL,
    unidades DECIMAL(18,5) NOT NULL DEFAULT 0,
    precio DECIMAL(18,5) NOT NULL DEFAULT 0,
    descripcionunid VARCHAR(100) NULL,
    matrizdias VARCHAR(20) NULL,
    solopaquetes TINYINT NOT NULL DEFAULT 0,
    usaformula TINYINT NOT NULL DEFAULT 0,
    formula VARCHAR(512) NULL,
    descripcionformula VARCHAR(255) NULL,
    usarpordia TINYINT NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    KEY idx_catalogopreciosmd_codigo (idempresa, codigo)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS nombrelistas (
    id INT NOT NULL AUTO_INCREMENT,
    numero INT NOT NULL,
    nombre VARCHAR(100) NULL,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS movbodega (
    id BIGINT NOT NULL AUTO_INCREMENT,
    idempresa INT NOT NULL DEFAULT 0,
    idalmacen INT NOT NULL DEFAULT 0,
    codigo VARCHAR(30) NOT NULL DEFAULT '',
    cantidad DECIMAL(18,5) NOT NULL DEFAULT 0,
    movalta TINYINT NOT NULL DEFAULT 0,
    transferenciadesactivada TINYINT NOT NULL DEFAULT 0,
    fecha DATE NULL,
    PRIMARY KEY (id),
    KEY idx_movbodega_codigo (codigo, fecha)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS movbodega2 LIKE movbodega;

CREATE TABLE IF NOT EXISTS ingredientes (
    id BIGINT NOT NULL AUTO_INCREMENT,
    codigomadre VARCHAR(30) NOT NULL,
    codigo VARCHAR(30) NOT NULL,
    cantidad DECIMAL(18,5) NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    KEY idx_ingredientes_madre (codigomadre),
    KEY idx_ingredientes_codigo (codigo)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ingredientesafectados (
    id BIGINT NOT NULL AUTO_INCREMENT,
    empresa INT NOT NULL DEFAULT 0,
    almacen INT NOT NULL DEFAULT 0,
    codigo VARCHAR(30) NOT NULL DEFAULT '',
    cantidad DECIMAL(18,5) NOT NULL DEFAULT 0,
    ticketcancelado TINYINT NOT NULL DEFAULT 0,
    fecha DATE NULL,
    PRIMARY KEY (id),
    KEY idx_ingredientesafectados_codigo (codigo, fecha)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS cambiosmercancia (
    id BIGINT NOT NULL AUTO_INCREMENT,
    idempresa INT NOT NULL DEFAULT 0,
    idbodega INT NOT NULL DEFAULT 0,
    codigo VARCHAR(30) NOT NULL DEFAULT '',
    cantidad DECIMAL(18,5) NOT NULL DEFAULT 0,
    cancelado TINYINT NOT NULL DEFAULT 0,
    fecha DATE NULL,
    PRIMARY KEY (id),
    KEY idx_cambiosmercancia_codigo (codigo, fecha)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS obsequiosconsignacion LIKE cambiosmercancia;

CREATE TABLE IF NOT EXISTS apartados2 (
    id BIGINT NOT NULL AUTO_INCREMENT,
    idempresa INT NOT NULL DEFAULT 0,
    numeroalmacen INT NOT NULL DEFAULT 0,
    codigo VARCHAR(30) NOT NULL DEFAULT '',
    cantidad DECIMAL(18,5) NOT NULL DEFAULT 0,
    cancelado TINYINT NOT NULL DEFAULT 0,
    fecha DATE NULL,
    PRIMARY KEY (id),
    KEY idx_apartados2_codigo (codigo, fecha)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS inventario_concentrado_global_d1 (
    codigo VARCHAR(30) NOT NULL,
    empresa INT NOT NULL,
    bodega INT NOT NULL,
    total DECIMAL(18,5) NOT NULL DEFAULT 0,
    fechahora DATETIME NULL,
    PRIMARY KEY (codigo, empresa, bodega)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS clavessat (
    clave VARCHAR(10) NOT NULL,
    descripcion VARCHAR(255) NULL,
    PRIMARY KEY (clave)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS tipopagos (
    id INT NOT NULL AUTO_INCREMENT,
    clase VARCHAR(100) NULL,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS bitacora (
    id BIGINT NOT NULL AUTO_INCREMENT,
    fecha DATE NULL,
    hora TIME NULL,
    idempresa INT NOT NULL DEFAULT 0,
    idbodega INT NOT NULL DEFAULT 0,
    nocaja INT NOT NULL DEFAULT 0,
    idempleado BIGINT NOT NULL DEFAULT 0,
    accion VARCHAR(100) NULL,
    detalle TEXT NULL,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
