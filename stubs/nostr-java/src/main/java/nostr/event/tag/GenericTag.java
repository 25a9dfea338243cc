// Stand-in for the nostr-java library (nostr.event.tag): see the README's stubs section.
package nostr.event.tag;

import nostr.base.ElementAttribute;
import nostr.event.BaseTag;

import java.util.ArrayList;
import java.util.List;

/** A tag of any code, holding its values as attributes. */
public class GenericTag extends BaseTag {

    private final String code;
    private final List<ElementAttribute> attributes;

    public GenericTag(String code, List<ElementAttribute> attributes) {
        this.code = code;
        this.attributes = attributes == null ? List.of() : List.copyOf(attributes);
    }

    /** A tag from its NIP-01 form: [code, values...]. */
    public static GenericTag of(List<String> tag) {
        List<ElementAttribute> attributes = new ArrayList<>();
        for (int i = 1; i < tag.size(); i++) {
            attributes.add(new ElementAttribute("param" + (i - 1), tag.get(i)));
        }
        return new GenericTag(tag.get(0), attributes);
    }

    @Override
    public String getCode() {
        return code;
    }

    public List<ElementAttribute> getAttributes() {
        return attributes;
    }

    public List<String> getParams() {
        return attributes.stream().map(a -> String.valueOf(a.value())).toList();
    }

    /** The NIP-01 form: [code, values...]. */
    public List<String> toList() {
        List<String> out = new ArrayList<>();
        out.add(code);
        out.addAll(getParams());
        return out;
    }

    @Override
    public String toString() {
        return code + getParams();
    }
}
