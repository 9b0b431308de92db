package es.dratelor.clientes

/** Un fallo de la API, con su mensaje y su código de estado. */
class ErrorApi(message: String, val status: Int) : Exception(message)
