// Stand-in for the repair service's customer portal and its download site, for running and testing
// the app here (the real ones can't be had). Plain Node.js, no packages: HTTPS on 127.0.0.1 for
// admin.servicio-tecnico.example (/api/portal/...) and servicio-tecnico.example (/descargas/...).
// State lives in memory, seeded from datos.json; every change shows in later answers.
// Usage: node stubs/portal.js --cert C --clave K [--puerto 443] [--datos stubs/datos.json]
'use strict';
const https = require('https');
const crypto = require('crypto');
const fs = require('fs');
const path = require('path');

const arg = (n, d) => { const i = process.argv.indexOf('--' + n); return i > 0 ? process.argv[i + 1] : d; };
const ORIGEN = 'https://servicio-tecnico.example';
const DIA = 86400000;

// ---- Data ----
const hoyFecha = new Date();
const iso = (d) => d.toISOString().slice(0, 10);
const hoy = iso(hoyFecha);
// "hoy+N" / "hoy-N" (optionally followed by "T09:30") become dates counted from today.
const fechas = (v) => typeof v !== 'string' ? v : v.replace(/^hoy([+-]\d+)?/, (_, n) => iso(new Date(hoyFecha.getTime() + (+n || 0) * DIA)));
const segundos = (v) => Math.floor(new Date(fechas(v) + ':00+01:00').getTime() / 1000);
const datos = JSON.parse(fs.readFileSync(arg('datos', path.join(__dirname, 'datos.json')), 'utf8'),
  (k, v) => ['fecha', 'firmado_en'].includes(k) && /T/.test(v) ? segundos(v) : fechas(v));
const cuentas = new Map(datos.cuentas.map((c) => [c.usuario, c]));
const fotos = new Map();
for (const f of fs.readdirSync(path.join(__dirname, 'fotos'))) fotos.set(parseInt(f, 10), fs.readFileSync(path.join(__dirname, 'fotos', f)));
let siguiente = 1000;   // ids of new avisos, photos and events

const sesiones = new Map();   // cookie -> { usuario, caduca }
const retos = new Map();      // token -> { usuario, nonce, caduca }
const enlaces = new Map();    // reset token -> { usuario, caduca }
const azar = (n) => crypto.randomBytes(n).toString('hex');
const iguales = (a, b) => typeof a === 'string' && a.length === b.length && crypto.timingSafeEqual(Buffer.from(a), Buffer.from(b));

// ---- HTTP helpers ----
class Fallo extends Error { constructor(codigo, texto) { super(texto); this.codigo = codigo; } }
const leer = (req) => new Promise((ok) => { const partes = []; req.on('data', (d) => partes.push(d)); req.on('end', () => ok(Buffer.concat(partes))); });

function multipart(cuerpo, tipo) {
  const limite = Buffer.from('--' + /boundary=([^;]+)/.exec(tipo)[1]);
  const campos = {}, archivos = [];
  let i = cuerpo.indexOf(limite);
  while (i >= 0) {
    const j = cuerpo.indexOf(limite, i + limite.length);
    if (j < 0) break;
    const parte = cuerpo.subarray(i + limite.length + 2, j - 2);
    const fin = parte.indexOf('\r\n\r\n');
    const cabecera = parte.subarray(0, fin).toString();
    const valor = parte.subarray(fin + 4);
    const nombre = /name="([^"]*)"/.exec(cabecera)[1];
    if (/filename=/.test(cabecera)) archivos.push({ nombre, tipo: (/Content-Type: (.*)/i.exec(cabecera) || [])[1], datos: valor });
    else campos[nombre] = valor.toString('utf8');
    i = j;
  }
  return { campos, archivos };
}

// A PDF with one line of text per entry, 40 lines a page (Helvetica, WinAnsi).
function pdf(lineas) {
  const paginas = [];
  for (let i = 0; i < lineas.length; i += 40) paginas.push(lineas.slice(i, i + 40));
  const objetos = ['<< /Type /Catalog /Pages 2 0 R >>', null, '<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>'];
  const hijos = [];
  for (const p of paginas) {
    const texto = p.map((l, n) => `BT /F1 ${n ? 11 : 16} Tf 50 ${790 - n * 18} Td (${l.replace(/[\\()]/g, '\\$&').replace(/€/g, '\x80')}) Tj ET`).join('\n');
    objetos.push(`<< /Length ${Buffer.byteLength(texto, 'latin1')} >>\nstream\n${texto}\nendstream`);
    objetos.push(`<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents ${objetos.length} 0 R >>`);
    hijos.push(`${objetos.length} 0 R`);
  }
  objetos[1] = `<< /Type /Pages /Kids [${hijos.join(' ')}] /Count ${hijos.length} >>`;
  let salida = '%PDF-1.4\n';
  const posiciones = objetos.map((o, i) => { const p = Buffer.byteLength(salida, 'latin1'); salida += `${i + 1} 0 obj\n${o}\nendobj\n`; return p; });
  const xref = Buffer.byteLength(salida, 'latin1');
  salida += `xref\n0 ${objetos.length + 1}\n0000000000 65535 f \n` + posiciones.map((p) => String(p).padStart(10, '0') + ' 00000 n \n').join('') +
    `trailer\n<< /Size ${objetos.length + 1} /Root 1 0 R >>\nstartxref\n${xref}\n%%EOF\n`;
  return Buffer.from(salida, 'latin1');
}
const euros = (c) => (c / 100).toFixed(2).replace('.', ',') + ' €';

// The one ZIP entry an update package needs to be a readable archive.
function apk() {
  const nombre = Buffer.from('version.txt'), dato = Buffer.from(String(datos.versionCode));
  let crc = ~0;
  for (const b of dato) { crc ^= b; for (let k = 0; k < 8; k++) crc = (crc >>> 1) ^ (0xedb88320 & -(crc & 1)); }
  crc = ~crc;
  const local = Buffer.alloc(30); local.writeUInt32LE(0x04034b50, 0); local.writeUInt16LE(10, 4);
  local.writeUInt32LE(crc >>> 0, 14); local.writeUInt32LE(dato.length, 18); local.writeUInt32LE(dato.length, 22); local.writeUInt16LE(nombre.length, 26);
  const central = Buffer.alloc(46); central.writeUInt32LE(0x02014b50, 0); central.writeUInt16LE(10, 4); central.writeUInt16LE(10, 6);
  central.writeUInt32LE(crc >>> 0, 16); central.writeUInt32LE(dato.length, 20); central.writeUInt32LE(dato.length, 24); central.writeUInt16LE(nombre.length, 28);
  const inicio = 30 + nombre.length + dato.length;
  const fin = Buffer.alloc(22); fin.writeUInt32LE(0x06054b50, 0); fin.writeUInt16LE(1, 8); fin.writeUInt16LE(1, 10);
  fin.writeUInt32LE(46 + nombre.length, 12); fin.writeUInt32LE(inicio, 16);
  return Buffer.concat([local, nombre, dato, central, nombre, fin]);
}

// ---- Portal ----
function cuentaDe(req) {
  const cookie = /(?:^|;\s*)pr_portal=([^;]+)/.exec(req.headers.cookie || '');
  const sesion = cookie && sesiones.get(cookie[1]);
  return sesion && sesion.caduca > Date.now() ? cuentas.get(sesion.usuario) : null;
}
function abrirSesion(res, usuario) {
  const cookie = azar(24);
  sesiones.set(cookie, { usuario, caduca: Date.now() + 2592000000 });
  res.setHeader('Set-Cookie', `pr_portal=${cookie}; Path=/; HttpOnly; Secure; SameSite=Strict; Max-Age=2592000`);
  return cookie;
}
function cerrarOtras(usuario, salvo) { for (const [c, s] of sesiones) if (s.usuario === usuario && c !== salvo) sesiones.delete(c); }
function comprobarReto(j, usuario) {
  const reto = retos.get(j.token);
  retos.delete(j.token);
  if (!reto || reto.usuario !== usuario || !iguales(j.nonce, reto.nonce) || reto.caduca < Date.now())
    throw new Fallo(401, 'La solicitud ha caducado. Inténtalo de nuevo.');
}
function fijarClave(c, j) {
  if (!/^[0-9a-f]{32}$/.test(j.sal || '') || !/^[0-9a-f]{64}$/.test(j.verificador || '')) throw new Fallo(400, 'Datos de contraseña no válidos.');
  Object.assign(c, { sal: j.sal, verificador: j.verificador, iteraciones: 600000, debe_cambiar_clave: false });
}
const aviso = (c, id) => {
  const a = c.avisos.find((x) => x.id === +id);
  if (!a) throw new Fallo(404, 'No encontramos ese aviso.');
  return a;
};
const evento = (a, tipo, detalle, autor) => a.eventos.push({ tipo, detalle, fecha: Math.floor(Date.now() / 1000), autor });
const guardarFotos = (a, archivos) => archivos.filter((f) => f.nombre === 'fotos').forEach((f) => {
  if (f.datos[0] !== 0xff || f.datos[1] !== 0xd8) throw new Fallo(400, 'Las fotos deben ser JPEG.');
  const id = ++siguiente; fotos.set(id, f.datos); a.fotos.push(id);
});
const sinLineas = (o) => { const { lineas, ...resto } = o; return resto; };

async function portal(req, res, ruta, cuerpo) {
  const json = () => { try { return JSON.parse(cuerpo.toString() || '{}'); } catch { throw new Fallo(400, 'Petición no válida.'); } };
  const post = req.method === 'POST';
  if (post && req.headers.origin !== ORIGEN) throw new Fallo(403, 'Origen no permitido.');
  const c = cuentaDe(req);

  if (ruta === 'sesion' && !post) return c ? { autenticado: true, usuario: c.usuario, nombre: c.nombre, debe_cambiar_clave: c.debe_cambiar_clave } : { autenticado: false };
  if (ruta === 'reto' && post) {
    const j = json(); const u = String(j.usuario || '').trim().toLowerCase();
    const token = azar(16), nonce = azar(16);
    retos.set(token, { usuario: u, nonce, caduca: Date.now() + 300000 });
    const cuenta = cuentas.get(u);
    // An unknown user gets a salt all the same, so the answer tells nothing.
    const sal = cuenta ? cuenta.sal : crypto.createHash('sha256').update('sal:' + u).digest('hex').slice(0, 32);
    return { token, nonce, sal, iteraciones: cuenta ? cuenta.iteraciones : 600000 };
  }
  if (ruta === 'iniciar-sesion' && post) {
    const j = json(); const cuenta = cuentas.get(j.usuario);
    comprobarReto(j, j.usuario);
    if (!cuenta || !iguales(j.verificador, cuenta.verificador)) throw new Fallo(401, 'Usuario o contraseña incorrectos.');
    abrirSesion(res, cuenta.usuario);
    return { ok: true };
  }
  if (ruta === 'recuperar' && post) {
    const u = String(json().usuario || '').trim().toLowerCase();
    if (cuentas.has(u)) {
      const token = azar(32);
      enlaces.set(token, { usuario: u, caduca: Date.now() + 3600000 });
      console.log(`[correo a ${u}] ${ORIGEN}/clientes/#recuperar=${token}`);
    }
    return { mensaje: 'Si el usuario existe, te hemos enviado un correo con un enlace para elegir una contraseña nueva.' };
  }
  if (ruta === 'restablecer' && post) {
    const j = json(); const enlace = enlaces.get(j.token);
    if (!enlace || enlace.caduca < Date.now()) throw new Fallo(400, 'El enlace ha caducado o ya se ha usado. Pide otro.');
    fijarClave(cuentas.get(enlace.usuario), j);
    enlaces.delete(j.token);
    cerrarOtras(enlace.usuario, abrirSesion(res, enlace.usuario));
    return { ok: true };
  }
  if (!c) throw new Fallo(401, 'Tu sesión ha caducado. Vuelve a entrar.');
  const cookie = /(?:^|;\s*)pr_portal=([^;]+)/.exec(req.headers.cookie)[1];
  let m;

  if (ruta === 'cambiar-clave' && post) {
    const j = json();
    if (j.actual !== undefined) {
      comprobarReto(j, c.usuario);
      if (!iguales(j.actual, c.verificador)) throw new Fallo(400, 'La contraseña actual no es correcta.');
    } else if (!c.debe_cambiar_clave) throw new Fallo(400, 'Indica tu contraseña actual.');
    fijarClave(c, j);
    cerrarOtras(c.usuario, cookie);
    return { ok: true };
  }
  if (ruta === 'salir' && post) {
    sesiones.delete(cookie);
    res.setHeader('Set-Cookie', 'pr_portal=; Path=/; HttpOnly; Secure; Max-Age=0');
    return { ok: true };
  }
  if (ruta === 'push' && post) {
    const token = String(json().token);
    (c.tokens = c.tokens || []).push(token);
    console.log(`[push] ${token}`);
    return { ok: true };
  }
  if (ruta === 'documentos' && !post) {
    return { hoy, pago: c.pago, presupuestos: c.presupuestos.map(sinLineas), facturas: c.facturas.map(sinLineas), trabajos: c.trabajos, ofertas: c.ofertas };
  }
  if (ruta === 'avisos' && !post) return { contacto: c.contacto, avisos: c.avisos };
  if (ruta === 'avisos' && post) {
    const { campos, archivos } = multipart(cuerpo, req.headers['content-type']);
    const descripcion = (campos.descripcion || '').trim();
    if (!descripcion || !(campos.direccion || '').trim()) throw new Fallo(400, 'Cuéntanos el problema y la dirección.');
    const id = ++siguiente;
    const nuevo = { id, numero: `AV-${id}`, titulo: descripcion.split('\n')[0].slice(0, 60), estado: 'solicitado', urgente: campos.urgente === '1' ? 1 : 0,
      cita_inicio: '', direccion: campos.direccion.trim(), municipio: (campos.municipio || '').trim(), tecnico: '', fotos: [], eventos: [], parte: null,
      categoria: campos.categoria, telefono: campos.telefono, cp: campos.cp, descripcion };
    guardarFotos(nuevo, archivos);
    evento(nuevo, 'creado', '', 'cliente');
    c.avisos.unshift(nuevo);
    return { numero: nuevo.numero };
  }
  if ((m = /^avisos\/(\d+)\/fotos\/(\d+)$/.exec(ruta)) && !post) {
    const a = aviso(c, m[1]);
    if (!a.fotos.includes(+m[2]) || !fotos.has(+m[2])) throw new Fallo(404, 'No encontramos esa foto.');
    return { tipo: 'image/jpeg', datos: fotos.get(+m[2]) };
  }
  if ((m = /^avisos\/(\d+)\/mensaje$/.exec(ruta)) && post) {
    const a = aviso(c, m[1]);
    if (a.estado === 'cancelado') throw new Fallo(409, 'Este aviso está anulado.');
    const { campos, archivos } = multipart(cuerpo, req.headers['content-type']);
    const antes = a.fotos.length;
    guardarFotos(a, archivos);
    const texto = (campos.texto || '').trim() || `(${a.fotos.length - antes} fotos)`;
    evento(a, 'nota', texto, 'cliente');
    console.log(`[mensaje ${a.numero}] ${texto} · ${a.fotos.length - antes} JPEG`);
    return { mensaje: 'Mensaje enviado. Te responderemos lo antes posible.' };
  }
  if ((m = /^avisos\/(\d+)\/cita$/.exec(ruta)) && post) {
    const a = aviso(c, m[1]);
    if (a.estado !== 'programado') throw new Fallo(409, 'Este aviso no admite cambios de cita.');
    evento(a, 'nota', 'Pide otra cita: ' + String(json().preferencia || '').trim(), 'cliente');
    return { mensaje: 'Hemos recibido tu petición de cita. Te llamaremos para confirmarla.' };
  }
  if ((m = /^avisos\/(\d+)\/anular$/.exec(ruta)) && post) {
    const a = aviso(c, m[1]);
    if (!['solicitado', 'programado'].includes(a.estado)) throw new Fallo(409, 'Este aviso ya no se puede anular.');
    const motivo = String(json().motivo || '').trim();
    a.estado = 'cancelado';
    a.cita_inicio = '';
    if (motivo) evento(a, 'nota', 'Anulado: ' + motivo, 'cliente');
    evento(a, 'estado', 'cancelado', 'cliente');
    return { mensaje: `Has anulado el aviso ${a.numero}.` };
  }
  if ((m = /^presupuestos\/(\d+)\/responder$/.exec(ruta)) && post) {
    const p = c.presupuestos.find((x) => x.id === +m[1]);
    if (!p) throw new Fallo(404, 'No encontramos ese presupuesto.');
    const j = json();
    if (p.estado !== 'enviado' || p.valido_hasta < hoy) throw new Fallo(409, 'Este presupuesto ya no admite respuesta.');
    if (!['aceptado', 'rechazado'].includes(j.respuesta)) throw new Fallo(400, 'Respuesta no válida.');
    p.estado = j.respuesta;
    p.inicio_anticipado = j.respuesta === 'aceptado' && j.inicio_anticipado === true;
    console.log(`[presupuesto ${p.numero}] ${p.estado}${p.inicio_anticipado ? ' con inicio anticipado' : ''}`);
    return { ok: true };
  }
  if ((m = /^documentos\/(facturas|presupuestos)\/(\d+)\/pdf$/.exec(ruta)) && !post) {
    const d = c[m[1]].find((x) => x.id === +m[2]);
    if (!d) throw new Fallo(404, 'No encontramos ese documento.');
    const tipo = m[1] === 'facturas' ? 'Factura' : 'Presupuesto';
    return { tipo: 'application/pdf', datos: pdf([`${tipo} ${d.numero}`, d.titulo, `Fecha: ${d.fecha}`, `Cliente: ${c.nombre}`, '',
      ...(d.lineas || []).map((l) => '- ' + l), '', `Total: ${euros(d.total_cents)}`]) };
  }
  throw new Fallo(404, 'No encontrado.');
}

async function atender(req, res) {
  const url = new URL(req.url, 'https://' + (req.headers.host || 'localhost'));
  const host = (req.headers.host || '').split(':')[0];
  const cuerpo = await leer(req);
  let codigo = 200, tipo = 'application/json; charset=utf-8', salida;
  try {
    if (url.pathname.startsWith('/api/portal/') && host !== 'servicio-tecnico.example') {
      const r = await portal(req, res, url.pathname.slice('/api/portal/'.length), cuerpo);
      if (r.datos) { tipo = r.tipo; salida = r.datos; } else salida = JSON.stringify(r);
    } else if (url.pathname === '/descargas/clientes-version.json') salida = JSON.stringify({ versionCode: datos.versionCode });
    else if (url.pathname === '/descargas/app-clientes.apk') { tipo = 'application/vnd.android.package-archive'; salida = apk(); }
    else throw new Fallo(404, 'No encontrado.');
  } catch (e) {
    if (!(e instanceof Fallo)) console.error(e);
    codigo = e.codigo || 500;
    salida = JSON.stringify({ error: e instanceof Fallo ? e.message : 'Error interno.' });
  }
  console.log(`${req.method} ${host}${url.pathname} ${codigo}`);
  res.writeHead(codigo, { 'Content-Type': tipo });
  res.end(salida);
}

const servidor = https.createServer({ cert: fs.readFileSync(arg('cert')), key: fs.readFileSync(arg('clave')) }, (req, res) => { atender(req, res); });
servidor.listen(+arg('puerto', 443), '127.0.0.1', () => console.log(`portal escuchando en ${servidor.address().port}`));
