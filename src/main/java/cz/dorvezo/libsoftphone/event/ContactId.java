/*
 * Identifies a contact by an optional source and id; equals and hashCode both use the two fields,
 * so instances work as hash keys.
 */
package cz.dorvezo.libsoftphone.event;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.Util;

public final class ContactId
{
	@Nullable
	public String source;

	@Nullable
	public String id;


	public ContactId()
	{
	}


	public ContactId(@Nullable String source, @Nullable String id)
	{
		this.source = source;
		this.id = id;
	}


	@Override
	@NonNull
	public String toString()
	{
		// Example: source "sip" and id "42" give "[sip:42]", a null source gives "[42]", and both
		// null give "[]".
		return source != null ?
				String.format("[%s:%s]", source, id) :
				(id != null ? String.format("[%s]", id) : "[]");
	}


	@Override
	public boolean equals(@Nullable Object obj)
	{
		if (obj instanceof ContactId) {
			ContactId other = (ContactId) obj;
			return (Util.equals(source, other.source) && Util.equals(id, other.id));
		}
		return false;
	}


	@Override
	public int hashCode()
	{
		// A null field counts as zero, and XOR of the two field hashes keeps this consistent with
		// equals.
		return (source != null ? source.hashCode() : 0) ^ (id != null ? id.hashCode() : 0);
	}
}
