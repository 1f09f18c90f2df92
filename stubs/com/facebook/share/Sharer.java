// Stand-in for the Facebook SDK's Sharer: its Result never comes, since a share on this machine is always cancelled.
package com.facebook.share;

public interface Sharer {
    final class Result {
        private final String postId;

        Result(String postId) {
            this.postId = postId;
        }

        public String getPostId() {
            return postId;
        }
    }
}
