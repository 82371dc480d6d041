package com.jalranor.powtv_mobile.data.model

/** La fiche d'une personne et ses crédits (rôles puis postes). */
data class TmdbPersonneBundle(
    val personne: TmdbPersonne,
    val credits: List<TmdbCreditPersonne>,
)
