/*
 * Stand-in for the maker's uz.yt.pkix library, which is not to be had:
 * the three OIDs the library uses, with stand-in values under a UUID arc (2.25),
 * not the maker's registered ones.
 */
package uz.yt.pkix.asn1.yt;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public interface YTObjectIdentifiers {

    ASN1ObjectIdentifier uzdst_alg = new ASN1ObjectIdentifier("2.25.122906872537472333789290899427621419390");

    ASN1ObjectIdentifier uzdst_cipher_gost_28147_89_params = uzdst_alg.branch("10");

    ASN1ObjectIdentifier uzdst_digest_1106_2009_alg_2_param_A = uzdst_alg.branch("2.1");
}
