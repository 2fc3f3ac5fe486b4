package content

/** Where the dashboard's catalogue comes from: the channels' current programmes, or Megogo's films. */
enum class CatalogSource {
    ZALTATO, MEGOGO
}
