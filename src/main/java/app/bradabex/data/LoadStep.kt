package app.bradabex.data

/** The step a guide load has reached, reported through EpgRepository.load's onStep. */
enum class LoadStep { EPG_FETCH, EPG_PARSE }
