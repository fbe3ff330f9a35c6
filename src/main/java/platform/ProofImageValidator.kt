package platform

import java.io.ByteArrayInputStream
import javax.imageio.ImageIO

/** Checks a payment proof: the bytes must be an image of the stated MIME type that decodes with a size. */
object ProofImageValidator {
    fun validate(bytes: ByteArray, mimeType: String): Boolean = runCatching {
        ImageIO.createImageInputStream(ByteArrayInputStream(bytes)).use { input ->
            val reader = ImageIO.getImageReaders(input).asSequence().firstOrNull() ?: return false
            try {
                if (reader.originatingProvider.mimeTypes.none { it.equals(mimeType, ignoreCase = true) }) return false
                reader.input = input
                reader.getWidth(0) > 0 && reader.getHeight(0) > 0 && reader.read(0) != null
            } finally {
                reader.dispose()
            }
        }
    }.getOrDefault(false)
}
