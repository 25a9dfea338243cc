// Stand-in for the identity library (xyz.lanlevio.identity.domain): see the README's stubs section.
package xyz.lanlevio.identity.domain;

/** Kind-0 profile metadata. */
public record ProfileMetadata(String name, String about, String picture, String nip05, String lud16, String banner,
                              String website, Boolean merchant) {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String name;
        private String about;
        private String picture;
        private String nip05;
        private String lud16;
        private String banner;
        private String website;
        private Boolean merchant;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder about(String about) {
            this.about = about;
            return this;
        }

        public Builder picture(String picture) {
            this.picture = picture;
            return this;
        }

        public Builder nip05(String nip05) {
            this.nip05 = nip05;
            return this;
        }

        public Builder lud16(String lud16) {
            this.lud16 = lud16;
            return this;
        }

        public Builder banner(String banner) {
            this.banner = banner;
            return this;
        }

        public Builder website(String website) {
            this.website = website;
            return this;
        }

        public Builder merchant(Boolean merchant) {
            this.merchant = merchant;
            return this;
        }

        public ProfileMetadata build() {
            return new ProfileMetadata(name, about, picture, nip05, lud16, banner, website, merchant);
        }
    }
}
