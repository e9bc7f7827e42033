/*
 * Builds and reads a DER-encoded encrypted document between two certificate holders, and decrypts
 * it again. Encryption derives a shared key from the sender's private key and the receiver's
 * certificate, encrypts the body and its OZDST1106 digest with a GOST 28147 block cipher, and
 * wraps the certificates, algorithm OIDs, IV, ciphertexts and an outer digest into nested
 * sequences. read parses that structure back into an EncryptedDocument without decrypting,
 * checking the outer digest and every sequence size first. decrypt then takes that object and a
 * key or private key, and accepts the plaintext only when it matches the decrypted inner digest.
 * The OID constants are the one shared vocabulary, and encrypt and read must map them in mirror
 * image.
 */
package uz.yt.cipher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.crypto.io.CipherInputStream;
import org.bouncycastle.crypto.io.CipherOutputStream;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.jce.spec.ECNamedCurveSpec;

import uz.yt.cipher.dto.CipherEngine;
import uz.yt.cipher.dto.CipherInfo;
import uz.yt.cipher.dto.Content;
import uz.yt.cipher.dto.KeyExchange;
import uz.yt.cipher.dto.Mode;
import uz.yt.cipher.dto.Participants;
import uz.yt.cipher.dto.StreamModeInfo;
import uz.yt.cipher.exception.DomainParametersMismatchException;
import uz.yt.pkix.asn1.yt.YTObjectIdentifiers;
import uz.yt.pkix.jcajce.provider.asymmetric.ozdst.alg2.YTECOzDSTPublicKey;
import uz.yt.pkix.jcajce.provider.digest.yt.OZDST1106DigestA;

/**
 * Holds no per-document state, so one instance can encrypt and read many documents; the provider
 * only affects how read turns embedded certificates back into X509Certificate objects.
 */
public class DocumentCipher {

	/**
	 * Written as the first element of the root sequence, and read rejects any document whose
	 * version differs from this value.
	 */
	public static final int VERSION = 1;

	private final Provider provider;
	private final Random random;

	/**
	 * Seven cipher parameter OIDs on branches 0 to 6; the CipherEngine mapping is not in name
	 * order, for example GOST28147_E_Test writes branch 6 while GOST28147_D_Test writes branch 0,
	 * and read must reverse exactly the switch in encrypt.
	 */
	static final ASN1ObjectIdentifier uzdst_cipher_gost_28147_89_param_test = YTObjectIdentifiers.uzdst_cipher_gost_28147_89_params.branch("0");
	static final ASN1ObjectIdentifier uzdst_cipher_gost_28147_89_param_A = YTObjectIdentifiers.uzdst_cipher_gost_28147_89_params.branch("1");
	static final ASN1ObjectIdentifier uzdst_cipher_gost_28147_89_param_B = YTObjectIdentifiers.uzdst_cipher_gost_28147_89_params.branch("2");
	static final ASN1ObjectIdentifier uzdst_cipher_gost_28147_89_param_C = YTObjectIdentifiers.uzdst_cipher_gost_28147_89_params.branch("3");
	static final ASN1ObjectIdentifier uzdst_cipher_gost_28147_89_param_D = YTObjectIdentifiers.uzdst_cipher_gost_28147_89_params.branch("4");
	static final ASN1ObjectIdentifier uzdst_cipher_gost_28147_89_param_E = YTObjectIdentifiers.uzdst_cipher_gost_28147_89_params.branch("5");
	static final ASN1ObjectIdentifier uzdst_cipher_gost_28147_89_param_F = YTObjectIdentifiers.uzdst_cipher_gost_28147_89_params.branch("6");

	/**
	 * Parent arc of the stream mode OIDs; branches 1 to 5 stand for CFB, OFB, SIC, GOFB and GCFB
	 * in the two mode mappings.
	 */
	static final ASN1ObjectIdentifier uzdst_cipher_mode = YTObjectIdentifiers.uzdst_alg.branch("11");

	static final ASN1ObjectIdentifier uzdst_cipher_mode_cfb = uzdst_cipher_mode.branch("1");
	static final ASN1ObjectIdentifier uzdst_cipher_mode_ofb = uzdst_cipher_mode.branch("2");
	static final ASN1ObjectIdentifier uzdst_cipher_mode_sic = uzdst_cipher_mode.branch("3");
	static final ASN1ObjectIdentifier uzdst_cipher_mode_gost_ofb = uzdst_cipher_mode.branch("4");
	static final ASN1ObjectIdentifier uzdst_cipher_mode_gost_cfb = uzdst_cipher_mode.branch("5");

	/**
	 * The only key exchange and key hash pair that encrypt writes and that read accepts, both tied
	 * to KeyExchange.ECDH_SHA256_X.
	 */
	static final ASN1ObjectIdentifier ecdh = new ASN1ObjectIdentifier("1.3.132.1.12");
	static final ASN1ObjectIdentifier sha256 = new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.1");

	public DocumentCipher(Provider provider) {
		this.provider = provider;
		this.random = new SecureRandom();
	}

	/**
	 * Element 0 of each certificate array is the participant's own certificate; any further
	 * elements go only into the embedded certificate store.
	 */
	public byte[] encrypt(Content content,
						  PrivateKey senderPrivateKey,
						  X509Certificate[] senderCertificate,
						  X509Certificate[] receiverCertificate,
						  KeyExchange keyExchange,
						  CipherInfo cipherInfo) throws IOException, CertificateEncodingException {

		validate(content);

		if (senderCertificate == null || senderCertificate.length < 1)
			throw new IllegalArgumentException("senderCertificate is null");
		if (receiverCertificate == null || receiverCertificate.length < 1)
			throw new IllegalArgumentException("receiverCertificate is null");

		// Both public keys must sit on the same named curve, compared by curve name, since the
		// shared key needs both keys in one domain; otherwise a DomainParametersMismatchException
		// is thrown before any key is derived.
		this.validate(senderCertificate[0], receiverCertificate[0]);

		if (keyExchange == null)
			throw new IllegalArgumentException("keyExchange is null");

		this.validate(cipherInfo);

		// The receiver gets the same key by pairing its own private key with the sender
		// certificate, which is what decrypt(PrivateKey, EncryptedDocument) does.
		byte[] key = CipherUtil.makeSharedSecretKey(senderPrivateKey, receiverCertificate[0], keyExchange);

		// Merges the extra certificates of both chains, keyed by hex serial and issuer name, so a
		// CA certificate present in both arrays is stored once; the later put wins for equal keys.
		Map<String, X509Certificate> uniq = new HashMap<>();
		for (int i = 1; i < senderCertificate.length; i++) {
			X509Certificate cert = senderCertificate[i];
			// For serial 255 the key starts with "ff@" followed by the issuer DN string.
			uniq.put(cert.getSerialNumber().toString(16) + "@" + cert.getIssuerDN().getName(), cert);
		}

		for (int i = 1; i < receiverCertificate.length; i++) {
			X509Certificate cert = receiverCertificate[i];
			uniq.put(cert.getSerialNumber().toString(16) + "@" + cert.getIssuerDN().getName(), cert);
		}

		// The store follows HashMap iteration order, not the order of the input arrays.
		List<X509Certificate> store = new ArrayList<X509Certificate>(uniq.values());

		return encrypt(content,
				new Participants(
						senderCertificate[0],
						receiverCertificate[0], keyExchange, store)
				, cipherInfo, key);
	}

	/**
	 * The key must be the same bytes that the receiver will pass to decrypt(byte[],
	 * EncryptedDocument), or the hash check there fails.
	 */
	public byte[] encrypt(Content content,
						  Participants participants,
						  CipherInfo cipherInfo,
						  byte[] key) throws IOException, CertificateEncodingException {

		this.validate(content);
		this.validate(participants);

		byte[] encryptedContent;
		byte[] encryptedContentHash;

		// true selects encryption; the same cipher object is reused for the hash below, so decrypt
		// must process the body and then the hash with one cipher in that order.
		PaddedBufferedBlockCipher paddedBlockCipher = CipherUtil.makePaddedBlockCipher(cipherInfo, key, true);
		// Digest of the plaintext body, encrypted below so the receiver can compare it with a
		// fresh digest of what it decrypts.
		OZDST1106DigestA digest = new OZDST1106DigestA();
		digest.update(content.getBody());
		byte[] contentHash = digest.digest();

		// the final padded block is only written when the cipher stream is closed
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try (CipherOutputStream cos = new CipherOutputStream(baos, paddedBlockCipher)) {
			cos.write(content.getBody());
			cos.flush();
		}
		encryptedContent = baos.toByteArray();

		baos = new ByteArrayOutputStream();
		// Encrypts the plaintext digest with the same cipher object once the body stream has been
		// closed.
		try (CipherOutputStream cos = new CipherOutputStream(baos, paddedBlockCipher)) {
			cos.write(contentHash);
			cos.flush();
		}
		encryptedContentHash = baos.toByteArray();

		// Chooses the parameter OID for the engine; an engine not listed here is rejected before
		// anything is encoded.
		ASN1ObjectIdentifier cipherOid = null;
		switch (cipherInfo.getCipherEngine()) {
			case GOST28147_E_Test:
				cipherOid = uzdst_cipher_gost_28147_89_param_F;
				break;
			case GOST28147_E_A:
				cipherOid = uzdst_cipher_gost_28147_89_param_B;
				break;
			case GOST28147_E_B:
				cipherOid = uzdst_cipher_gost_28147_89_param_C;
				break;
			case GOST28147_E_C:
				cipherOid = uzdst_cipher_gost_28147_89_param_D;
				break;
			case GOST28147_E_D:
				cipherOid = uzdst_cipher_gost_28147_89_param_E;
				break;
			case GOST28147_D_Test:
				cipherOid = uzdst_cipher_gost_28147_89_param_test;
				break;
			case GOST28147_D_A:
				cipherOid = uzdst_cipher_gost_28147_89_param_A;
				break;
			default:
				throw new IllegalArgumentException("CipherEngine " + cipherInfo.getCipherEngine().name() + " is not supported");
		}

		// ECDH_SHA256_X is the only key exchange that produces output; any other value throws.
		switch (participants.getKeyExchange()) {
			case ECDH_SHA256_X: {

				ASN1ObjectIdentifier keyExchangeOid = ecdh;
				ASN1ObjectIdentifier keyHashOid = sha256;
				ASN1ObjectIdentifier modeOid;
				// Maps the stream mode to its OID; read maps each OID back to the same Mode value.
				switch (cipherInfo.getStreamModeInfo().getMode()) {
					case CFB:
						modeOid = uzdst_cipher_mode_cfb;
						break;
					case OFB:
						modeOid = uzdst_cipher_mode_ofb;
						break;
					case SIC:
						modeOid = uzdst_cipher_mode_sic;
						break;
					case GOFB:
						modeOid = uzdst_cipher_mode_gost_ofb;
						break;
					case GCFB:
						modeOid = uzdst_cipher_mode_gost_cfb;
						break;
					default:
						throw new IllegalArgumentException("StreamMode " + cipherInfo.getStreamModeInfo().getMode().name() + " is not supported");
				}
				// Re-parses each certificate's DER encoding as a sequence so it is embedded
				// unchanged and can be rebuilt by X509CertificateHolder on read.
				ASN1InputStream asnis;
				asnis = new ASN1InputStream(participants.getSender().getEncoded());
				ASN1Sequence asnSenderCert = (ASN1Sequence) asnis.readObject();

				asnis = new ASN1InputStream(participants.getReceiver().getEncoded());
				ASN1Sequence asnReceiverCert = (ASN1Sequence) asnis.readObject();

				List<ASN1Encodable> certStoreAsn = new LinkedList<>();
				for (X509Certificate caCert : participants.getCertificateStore()) {
					ASN1InputStream caAsnis = new ASN1InputStream(caCert.getEncoded());
					ASN1Sequence certAsn = (ASN1Sequence) caAsnis.readObject();
					certStoreAsn.add(certAsn);
				}
				// The store sequence is empty when neither chain had more than one certificate,
				// and read then yields an empty list.
				ASN1Sequence asnCertStore = new DERSequence(certStoreAsn.toArray(new ASN1Encodable[0]));

				// CertsInfo holds sender, receiver and store in that fixed order; read checks for
				// exactly three elements.
				ASN1Sequence asnCertsInfo = new DERSequence(
						new ASN1Encodable[]{
								asnSenderCert,
								asnReceiverCert,
								asnCertStore
						}
				);

				ASN1Sequence asnKeyExInfo = new DERSequence(
						new ASN1Encodable[]{
								keyExchangeOid,
								keyHashOid
						}
				);

				// CipherInfo holds the engine OID, the mode OID and the raw IV bytes, the three
				// things decrypt needs besides the key.
				ASN1Sequence asnCipherInfo = new DERSequence(
						new ASN1Encodable[]{
								cipherOid,
								modeOid,
								new DEROctetString(cipherInfo.getStreamModeInfo().getIV())
						}
				);

				// ContentInfo holds the encrypted body and then the encrypted plaintext digest.
				ASN1Sequence asnContentInfo = new DERSequence(
						new ASN1Encodable[]{
								new DEROctetString(encryptedContent),
								new DEROctetString(encryptedContentHash)
						}
				);

				// ProtectedContent has four elements in this fixed order, and its DER encoding is
				// exactly what the outer digest covers.
				ASN1Sequence asnProtectedContent = new DERSequence(
						new ASN1Encodable[]{
								asnCertsInfo,
								asnKeyExInfo,
								asnCipherInfo,
								asnContentInfo
						}
				);

				// The digest object is reset because it was last used for the body digest; the
				// outer hash has no key, so it detects a changed or damaged encoding.
				digest.reset();
				digest.update(asnProtectedContent.getEncoded());
				byte[] hash = digest.digest();

				// HashInfo names the digest algorithm by OID so read can refuse any other
				// algorithm before comparing values.
				ASN1Sequence asnHashInfo = new DERSequence(
						new ASN1Encodable[]{
								YTObjectIdentifiers.uzdst_digest_1106_2009_alg_2_param_A, // digest algorithm with OID
								new DEROctetString(hash) // hash
						}
				);

				// Root layout is version, ProtectedContent, HashInfo; read depends on these
				// positions.
				ASN1Sequence asnEncryptedDocument = new DERSequence(
						new ASN1Encodable[]{
								new ASN1Integer(VERSION),
								asnProtectedContent,
								asnHashInfo
						}
				);
				return asnEncryptedDocument.getEncoded();
			}
			default:
				throw new IllegalArgumentException("KeyExchange " + participants.getKeyExchange().name() + " is not supported");
		}
	}

	/**
	 * Parses and checks structure only: the returned content body and hash are still ciphertext,
	 * and the caller decrypts them afterwards with a key.
	 */
	public EncryptedDocument read(byte[] encryptedDocument) throws IOException, CertificateException {

		EncryptedDocument ed = new EncryptedDocument();
		List<X509Certificate> certificateStore = new LinkedList<X509Certificate>();
		X509Certificate sender = null;
		X509Certificate receiver = null;

		ASN1InputStream asnis = new ASN1InputStream(encryptedDocument);
		// A wrong element type anywhere throws ClassCastException from the casts rather than the
		// IOException used for size errors.
		ASN1Sequence root = (ASN1Sequence) asnis.readObject();

		if (root.size() != 3) throw new IOException("EncryptedDocument struct is invalid");

		ASN1Integer version = (ASN1Integer) root.getObjectAt(0);
		ed.setVersion(version.getValue().intValue());
		if (ed.getVersion() != VERSION) throw new IOException("EncryptedDocument.Version is invalid");

		ASN1Sequence asnProtectedContent = (ASN1Sequence) root.getObjectAt(1);

		// The outer digest is checked over the encoded ProtectedContent before any inner field is
		// parsed.
		ASN1Sequence pchash = (ASN1Sequence) root.getObjectAt(2);
		OZDST1106DigestA digest = new OZDST1106DigestA();
		digest.update(asnProtectedContent.getEncoded());
		byte[] hash = digest.digest();

		if (pchash.size() != 2) throw new IOException("EncryptedDocument.HashInfo struct is invalid");
		ASN1ObjectIdentifier pchashOid = (ASN1ObjectIdentifier) pchash.getObjectAt(0);
		if (!pchashOid.equals(YTObjectIdentifiers.uzdst_digest_1106_2009_alg_2_param_A))
			throw new IOException("EncryptedDocument.HashInfo.OID is invalid");
		ASN1OctetString pchashVal = (ASN1OctetString) pchash.getObjectAt(1);
		if (!Arrays.equals(pchashVal.getOctets(), hash))
			throw new IOException("EncryptedDocument.HashInfo.Hash mismatch");

		// Inner sizes are checked only after the outer digest matched.
		if (asnProtectedContent.size() != 4) throw new IOException("EncryptedDocument.ProtectedContent struct is invalid");

		ASN1Sequence asnCertsInfo = (ASN1Sequence) asnProtectedContent.getObjectAt(0);
		if (asnCertsInfo.size() != 3)
			throw new IOException("EncryptedDocument.ProtectedContent.CertsInfo struct is invalid");
		ASN1Sequence asnSenderCert = (ASN1Sequence) asnCertsInfo.getObjectAt(0);
		X509CertificateHolder certSender = new X509CertificateHolder(asnSenderCert.getEncoded());
		// Each certificate is rebuilt through the configured provider, so the public key type
		// follows that provider.
		sender = new JcaX509CertificateConverter().setProvider(provider).getCertificate(certSender);

		ASN1Sequence asnReceiverCert = (ASN1Sequence) asnCertsInfo.getObjectAt(1);
		X509CertificateHolder certReceiver = new X509CertificateHolder(asnReceiverCert.getEncoded());
		receiver = new JcaX509CertificateConverter().setProvider(provider).getCertificate(certReceiver);

		ASN1Sequence asnCertStore = (ASN1Sequence) asnCertsInfo.getObjectAt(2);
		for (int i = 0; i < asnCertStore.size(); i++) {
			ASN1Sequence asnCert = (ASN1Sequence) asnCertStore.getObjectAt(i);
			X509CertificateHolder certh = new X509CertificateHolder(asnCert.getEncoded());
			X509Certificate cert = new JcaX509CertificateConverter().setProvider(provider).getCertificate(certh);
			certificateStore.add(cert);
		}

		ASN1Sequence asnKeyExInfo = (ASN1Sequence) asnProtectedContent.getObjectAt(1);
		if (asnKeyExInfo.size() != 2)
			throw new IOException("EncryptedDocument.ProtectedContent.KeyExchangeInfo struct is invalid");
		ASN1ObjectIdentifier keyExchangeOid = (ASN1ObjectIdentifier) asnKeyExInfo.getObjectAt(0);
		ASN1ObjectIdentifier keyHashOid = (ASN1ObjectIdentifier) asnKeyExInfo.getObjectAt(1);

		// Any other pair is refused, so KeyExchange can only be ECDH_SHA256_X after this point.
		if (!keyExchangeOid.equals(ecdh) || !keyHashOid.equals(sha256))
			throw new IOException("EncryptedDocument.ProtectedContent.KeyExchangeInfo is not supported");

		KeyExchange keyExchange = KeyExchange.ECDH_SHA256_X;
		ed.setParticipants(new Participants(sender, receiver, keyExchange, certificateStore));

		ASN1Sequence asnCipherInfo = (ASN1Sequence) asnProtectedContent.getObjectAt(2);
		if (asnCipherInfo.size() != 3)
			throw new IOException("EncryptedDocument.ProtectedContent.CipherInfo struct is invalid");
		ASN1ObjectIdentifier cipherOid = (ASN1ObjectIdentifier) asnCipherInfo.getObjectAt(0);

		// Inverse of the engine switch in encrypt; for example branch 6 gives GOST28147_E_Test.
		CipherEngine cipherEngine;
		if (cipherOid.equals(uzdst_cipher_gost_28147_89_param_F)) {
			cipherEngine = CipherEngine.GOST28147_E_Test;
		} else if (cipherOid.equals(uzdst_cipher_gost_28147_89_param_B)) {
			cipherEngine = CipherEngine.GOST28147_E_A;
		} else if (cipherOid.equals(uzdst_cipher_gost_28147_89_param_C)) {
			cipherEngine = CipherEngine.GOST28147_E_B;
		} else if (cipherOid.equals(uzdst_cipher_gost_28147_89_param_D)) {
			cipherEngine = CipherEngine.GOST28147_E_C;
		} else if (cipherOid.equals(uzdst_cipher_gost_28147_89_param_E)) {
			cipherEngine = CipherEngine.GOST28147_E_D;
		} else if (cipherOid.equals(uzdst_cipher_gost_28147_89_param_test)) {
			cipherEngine = CipherEngine.GOST28147_D_Test;
		} else if (cipherOid.equals(uzdst_cipher_gost_28147_89_param_A)) {
			cipherEngine = CipherEngine.GOST28147_D_A;
		} else
			throw new IOException("EncryptedDocument.ProtectedContent.CipherInfo.CipherEngine is not supported");

		ASN1ObjectIdentifier modeOid = (ASN1ObjectIdentifier) asnCipherInfo.getObjectAt(1);
		Mode mode;
		if (modeOid.equals(uzdst_cipher_mode_cfb)) {
			mode = Mode.CFB;
		} else if (modeOid.equals(uzdst_cipher_mode_ofb)) {
			mode = Mode.OFB;
		} else if (modeOid.equals(uzdst_cipher_mode_sic)) {
			mode = Mode.SIC;
		} else if (modeOid.equals(uzdst_cipher_mode_gost_ofb)) {
			mode = Mode.GOFB;
		} else if (modeOid.equals(uzdst_cipher_mode_gost_cfb)) {
			mode = Mode.GCFB;
		} else
			throw new IOException("EncryptedDocument.ProtectedContent.CipherInfo.StreamMode is not supported");

		// The IV is taken as raw octets, just as encrypt stored them.
		ASN1OctetString iv = (ASN1OctetString) asnCipherInfo.getObjectAt(2);
		ed.setCipherInfo(new CipherInfo(cipherEngine, new StreamModeInfo(mode, iv.getOctets())));

		ASN1Sequence asnContentInfo = (ASN1Sequence) asnProtectedContent.getObjectAt(3);
		// Only a lower bound is checked, so elements after the second are ignored.
		if (asnContentInfo.size() < 2)
			throw new IOException("EncryptedDocument.ProtectedContent.ContentInfo struct is invalid");

		ASN1OctetString cont = (ASN1OctetString) asnContentInfo.getObjectAt(0);
		ASN1OctetString contHash = (ASN1OctetString) asnContentInfo.getObjectAt(1);
		// The Content carries the encrypted body, and its hash field carries the encrypted digest;
		// no content type is set here.
		Content c = new Content(cont.getOctets());
		c.setHash(contHash.getOctets());
		ed.setContent(c);

		return ed;
	}

	/**
	 * The key must equal the one used by encrypt; a wrong key or altered ciphertext shows up as a
	 * padding error or a hash mismatch rather than garbage output.
	 */
	public byte[] decrypt(byte[] key, EncryptedDocument ed) throws IOException {

		byte[] content = null;
		// false selects decryption; this one cipher object is used for both streams, mirroring
		// encrypt.
		PaddedBufferedBlockCipher paddedBlockCipher = CipherUtil.makePaddedBlockCipher(ed.getCipherInfo(), key, false);

		ByteArrayInputStream bais = new ByteArrayInputStream(ed.getContent().getBody());
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		OZDST1106DigestA digest = new OZDST1106DigestA();
		byte[] buf = new byte[1024];
		int rd = -1;

		// Reads 1024 bytes at a time, keeping the plaintext and hashing it in the same pass.
		try (CipherInputStream cis = new CipherInputStream(bais, paddedBlockCipher)) {
			while ((rd = cis.read(buf)) != -1) {
				baos.write(buf, 0, rd);
				digest.update(buf, 0, rd);
			}
		}
		byte[] hash = digest.digest();
		content = baos.toByteArray();

		// Decrypts the stored digest with the same cipher object after the body stream has closed,
		// in the same order as encrypt.
		bais = new ByteArrayInputStream(ed.getContent().getHash());
		baos = new ByteArrayOutputStream();
		digest.reset();

		try (CipherInputStream cis = new CipherInputStream(bais, paddedBlockCipher)) {
			while ((rd = cis.read(buf)) != -1) {
				baos.write(buf, 0, rd);
			}
		}
		byte[] contentHash = baos.toByteArray();

		// Compares the fresh digest of the decrypted body with the decrypted stored digest; equal
		// bytes are required before the plaintext is returned.
		if (!Arrays.equals(hash, contentHash)) throw new IOException("Content.Hash mismatch");
		return content;
	}

	/**
	 * For the receiver: its own private key with the embedded sender certificate gives the same
	 * shared key the sender derived.
	 */
	public byte[] decrypt(PrivateKey privateKey, EncryptedDocument ed)
			throws IOException {
		byte[] key = CipherUtil.makeSharedSecretKey(privateKey, ed.getParticipants().getSender(), ed.getParticipants().getKeyExchange());
		return this.decrypt(key, ed);
	}

	/**
	 * Content type must be set even though only the body is encrypted and read never restores it.
	 */
	private void validate(Content content) {

		if (content == null) throw new IllegalArgumentException("Content is null");
		if (content.getContentType() == null) throw new IllegalArgumentException("Content.ContentType is null");
		if (content.getBody() == null) throw new IllegalArgumentException("Content.Body is null");
	}

	/**
	 * Checks sender and receiver for null before the curve check, which would otherwise
	 * dereference them.
	 */
	private void validate(Participants participants) {

		if (participants == null) throw new IllegalArgumentException("Participants is null");
		if (participants.getSender() == null) throw new IllegalArgumentException("Participants.Sender is null");
		if (participants.getReceiver() == null) throw new IllegalArgumentException("Participants.Receiver is null");
		validate(participants.getSender(), participants.getReceiver());
		if (participants.getKeyExchange() == null) throw new IllegalArgumentException("Participants.KeyExchange is null");
	}

	/**
	 * Reads each certificate's public key as YTECOzDSTPublicKey and compares the names of their
	 * named-curve parameters.
	 */
	private void validate(X509Certificate sender, X509Certificate receiver) {

		YTECOzDSTPublicKey senderKey = (YTECOzDSTPublicKey) sender.getPublicKey();
		if (senderKey == null) throw new IllegalArgumentException("sender.PublicKey is not ECOzDSTPublicKey");
		ECNamedCurveSpec senderECParams = (ECNamedCurveSpec) senderKey.getParams();

		YTECOzDSTPublicKey receiverKey = (YTECOzDSTPublicKey) receiver.getPublicKey();
		if (receiverKey == null) throw new IllegalArgumentException("receiver.PublicKey is not ECOzDSTPublicKey");
		ECNamedCurveSpec receiverECParams = (ECNamedCurveSpec) receiverKey.getParams();

		if (!senderECParams.getName().equals(receiverECParams.getName()))
			throw new DomainParametersMismatchException("sender.PublicKey and receiver.PublicKey have different ECNamedCurveSpec");
	}

	/**
	 * Requires every part of CipherInfo that encrypt and CipherUtil read, including the IV written
	 * into the document.
	 */
	private void validate(CipherInfo cipherInfo) {

		if (cipherInfo == null) throw new IllegalArgumentException("CipherInfo is null");
		if (cipherInfo.getCipherEngine() == null) throw new IllegalArgumentException("CipherInfo.CipherEngine is null");
		if (cipherInfo.getStreamModeInfo() == null) throw new IllegalArgumentException("CipherInfo.StreamModeInfo is null");
		if (cipherInfo.getStreamModeInfo().getMode() == null) throw new IllegalArgumentException("CipherInfo.StreamModeInfo.Mode is null");
		if (cipherInfo.getStreamModeInfo().getIV() == null) throw new IllegalArgumentException("CipherInfo.StreamModeInfo.IV is null");
	}
}
