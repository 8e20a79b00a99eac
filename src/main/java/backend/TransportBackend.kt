package backend

/** Holds the encoder settings (a json.JsonEncoderConfig) for request bodies. */
class DataEncoder(@JvmField val settings: Any)

/** Sends uploads (TaskDispatcher.sendRequest) with dataEncoder, waiting readTimeout ms for answers. */
class TransportBackend(@JvmField val dataEncoder: DataEncoder, @JvmField val readTimeout: Int)
