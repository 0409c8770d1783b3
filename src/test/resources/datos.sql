INSERT INTO generales(id,empresa,rfc,listaprecios) VALUES(1,'Abarrotes del Norte','ANO010101AB1',0);
INSERT INTO generalesbodega(idempresa,idbodega,usapreciolocal,formatobascula,basculaunidad) VALUES(1,1,0,'BBCCCCCPPPPVV',0);
INSERT INTO generalescaja(idempresa,idbodega,nocaja,configventas2,configcuadricula,configlistasprecios) VALUES(1,1,1,'','','ver_lista1=1|ver_lista2=1');
INSERT INTO empleados(id,nombre,nivacc,permisos) VALUES(1,'Admin General',1,''),(5,'Ana Perez',3,''),(7,'Luis Mora',3,'12,20');
INSERT INTO linea(id,nombre) VALUES(1,'Frutas'),(2,'Abarrotes');
INSERT INTO modelo(id,nombre) VALUES(1,'Nacional');
INSERT INTO almacen(codigo,nombre,kgmpza,linea,modelo,precio,precio2,productofraccionario) VALUES
 ('00001','Manzana roja','KG',1,1,40,-10,1),
 ('00002','Platano','KG',1,1,25,0,1),
 ('00010','Arroz 1kg','PZA',2,1,32.5,-5,0);
