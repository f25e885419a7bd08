// Stand-in for the host's SshKeyService.
package com.atlassian.fisheye.spi.admin.services;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Key pairs by name; the public key (OpenSSH form) is derived from the private key given. */
public class SshKeyService
{
    private final Map<String, String> privateKeys = new ConcurrentHashMap<String, String>();
    private final Map<String, String> publicKeys = new ConcurrentHashMap<String, String>();

    public boolean hasPublicKey(String name)
    {
        return publicKeys.containsKey(name);
    }

    public String getPublicKeyContents(String name) throws IOException
    {
        String key = publicKeys.get(name);
        if (key == null)
        {
            throw new IOException("No public key named " + name);
        }
        return key;
    }

    /** Keeps a PEM-encoded PKCS#8 RSA private key under the name; anything else is refused. */
    public void storePrivateKey(String name, String privateKeyPem)
    {
        String body = privateKeyPem.replaceAll("-----(BEGIN|END) PRIVATE KEY-----", "").replaceAll("\\s", "");
        try
        {
            RSAPrivateCrtKey key = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(body)));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            writeBlock(out, "ssh-rsa".getBytes(StandardCharsets.US_ASCII));
            writeBlock(out, key.getPublicExponent().toByteArray());
            writeBlock(out, key.getModulus().toByteArray());
            publicKeys.put(name, "ssh-rsa " + Base64.getEncoder().encodeToString(bytes.toByteArray()) + " " + name);
            privateKeys.put(name, privateKeyPem);
        }
        catch (GeneralSecurityException | IllegalArgumentException | ClassCastException | IOException e)
        {
            throw new IllegalArgumentException("privateKey is not a PEM-encoded PKCS#8 RSA private key");
        }
    }

    public void removeKeys(String name)
    {
        privateKeys.remove(name);
        publicKeys.remove(name);
    }

    private static void writeBlock(DataOutputStream out, byte[] block) throws IOException
    {
        out.writeInt(block.length);
        out.write(block);
    }
}
