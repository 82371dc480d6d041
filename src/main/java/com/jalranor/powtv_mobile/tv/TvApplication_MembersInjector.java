/*
 * Fills the two injected fields of TvApplication. injectMembers takes one value from each
 * provider, the account-link checker first and then playback sync. It writes each one through a
 * static method that assigns the field directly.
 */
package com.jalranor.powtv_mobile.tv;

import com.jalranor.powtv_mobile.data.auth.VerificateurLiaisonCompte;
import com.jalranor.powtv_mobile.data.playback.SynchroLecture;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class TvApplication_MembersInjector implements MembersInjector<TvApplication> {
  private final Provider<VerificateurLiaisonCompte> verificateurLiaisonCompteProvider;

  private final Provider<SynchroLecture> synchroLectureProvider;

  private TvApplication_MembersInjector(
      Provider<VerificateurLiaisonCompte> verificateurLiaisonCompteProvider,
      Provider<SynchroLecture> synchroLectureProvider) {
    this.verificateurLiaisonCompteProvider = verificateurLiaisonCompteProvider;
    this.synchroLectureProvider = synchroLectureProvider;
  }

  @Override
  public void injectMembers(TvApplication instance) {
    // The providers are asked again on every call, so injecting the same instance twice can
    // replace both fields with new objects unless those bindings are scoped.
    injectVerificateurLiaisonCompte(instance, verificateurLiaisonCompteProvider.get());
    injectSynchroLecture(instance, synchroLectureProvider.get());
  }

  public static MembersInjector<TvApplication> create(
      Provider<VerificateurLiaisonCompte> verificateurLiaisonCompteProvider,
      Provider<SynchroLecture> synchroLectureProvider) {
    return new TvApplication_MembersInjector(verificateurLiaisonCompteProvider, synchroLectureProvider);
  }

  /**
   * Assigns the field without a setter, so the field must stay non-private and TvApplication must
   * stay in this package for this to compile. The static form also lets other injection code set
   * this one field alone.
   */
  public static void injectVerificateurLiaisonCompte(TvApplication instance,
      VerificateurLiaisonCompte verificateurLiaisonCompte) {
    instance.verificateurLiaisonCompte = verificateurLiaisonCompte;
  }

  public static void injectSynchroLecture(TvApplication instance, SynchroLecture synchroLecture) {
    instance.synchroLecture = synchroLecture;
  }
}
